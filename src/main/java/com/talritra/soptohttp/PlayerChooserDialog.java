/*
 * Shows a grid of installed activities that can open an http video URL, and saves the package name
 * of the tapped one under prefVideoPlayerPackage in default shared preferences. The constructor
 * queries the package manager once and hands the resulting list to an inner ArrayAdapter, which
 * renders each entry's label, package name and icon. The click listener reads that same list by
 * position. A remove button deletes the key, the title shows the package currently stored, and
 * every action closes the dialog with cancel.
 */
package com.talritra.soptohttp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Dialog for changing the default video player package.
 */

final class PlayerChooserDialog extends Dialog {
    /**
     * Kept so the adapter and the listeners, which run after the constructor, can reach the
     * package manager, the inflater service and preferences.
     */
    private final Context context;

    // Use the adapter to load the package icons and labels to be displayed in the GridView
    private final class PlayerAdapter extends ArrayAdapter {
        /**
         * Loads each row's label and icon; it is taken from the adapter's context at construction.
         */
        private final PackageManager packageManager;
        /**
         * This is the same list instance the dialog's click listener indexes, so adapter positions
         * and click positions refer to the same entry.
         */
        private final List<ResolveInfo> players;
        /**
         * Set in the constructor, then replaced in getView with one obtained from the dialog's
         * context before each inflation.
         */
        private LayoutInflater inflater;

        PlayerAdapter(Context context, List<ResolveInfo> players) {
            super(context, R.layout.player_assign_item, players);
            packageManager = context.getPackageManager();
            this.players = players;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private ResolveInfo getPlayer(int position) {
            return players.get(position);
        }

        @Override
        public final int getCount() {
            return players.size();
        }

        @Override
        public final Object getItem(int position) {
            return getPlayer(position);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the GridView offers no recycled view; a recycled row
            // keeps its child views and only has its texts and icon overwritten below.
            if (convertView == null) {
                inflater = (LayoutInflater) PlayerChooserDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.player_assign_item, parent, false);
            }

            ResolveInfo player = getPlayer(position);
            if (player != null) {
                TextView name = (TextView) convertView.findViewById(R.id.player_name);
                name.setText(player.activityInfo.applicationInfo.loadLabel(packageManager).toString());
                TextView packageNameView = (TextView) convertView.findViewById(R.id.player_package);
                packageNameView.setText(player.activityInfo.applicationInfo.packageName);
                ImageView logo = (ImageView) convertView.findViewById(R.id.player_icon);
                logo.setImageDrawable(player.activityInfo.applicationInfo.loadIcon(packageManager));
            }

            return convertView;
        }
    }

    PlayerChooserDialog(final Context context) {
        super(context);
        this.context = context;

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the next line.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.player_assign_dialog);

        // Get a list of all packages that can play a video stream URL
        final GridView playersView = (GridView) findViewById(R.id.players_view);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL and MIME type only serve as a probe, so any activity declaring it can view an
        // http video stream matches; flags 0 adds no extra filtering, and an empty result leaves
        // the grid empty.
        intent.setDataAndType(Uri.parse("http://localhost:3912/111"), "video/*");
        final List<ResolveInfo> players = this.context.getPackageManager().queryIntentActivities(intent, 0);
        final PlayerAdapter adapter = new PlayerAdapter(context, players);
        playersView.setAdapter(adapter);
        playersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo item = players.get(position);
                String packageName = item.activityInfo.applicationInfo.packageName;
                SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(PlayerChooserDialog.this.context.getApplicationContext());
                SharedPreferences.Editor edit = data.edit();
                // A package with an empty name clears the stored choice instead of saving an empty
                // string.
                if (!TextUtils.isEmpty(packageName)) {
                    edit.putString("prefVideoPlayerPackage", packageName);
                } else {
                    edit.remove("prefVideoPlayerPackage");
                }
                // apply writes asynchronously, so the dialog can close without waiting for the
                // disk write.
                edit.apply();
                cancel();
            }
        });

        // Handle the cancel/remove buttons
        Button clickToCancel = (Button) findViewById(R.id.cancel);
        clickToCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
            }
        });
        Button removeAssignment = (Button) findViewById(R.id.remove_assignment);
        removeAssignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clears the stored player whatever its value; the button is enabled only when one
                // is set, as decided below.
                SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(PlayerChooserDialog.this.context.getApplicationContext());
                SharedPreferences.Editor edit = data.edit();
                edit.remove("prefVideoPlayerPackage");
                edit.apply();
                cancel();
            }
        });
        String title = this.context.getString(R.string.set_default_video_player);
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        String playerPackage = data.getString("prefVideoPlayerPackage", null);
        // Both null and empty count as no assignment. For example, a stored value pkg gives the
        // title "base title [pkg]" and an enabled remove button, while nothing stored leaves the
        // plain title and a disabled button.
        if ((playerPackage != null) && !playerPackage.isEmpty()) {
            removeAssignment.setEnabled(true);
            title += " [" + playerPackage + "]";
        } else {
            removeAssignment.setEnabled(false);
        }
        setTitle(title);

        // Set other properties
        setCanceledOnTouchOutside(true);
    }
}
