/*
 * Shows a non-cancelable dialog asking the user to update the app, with the app name filled into
 * its text and title. The update button opens the URI stored in prefUpdateUri, or else the market
 * page for the app's own package, and shows a toast if nothing can open it. A later button is
 * added only when prefUpdateCancelEnabled is true, read through AppUtils.getPreferencesForKey so a
 * temporary override wins; otherwise update is the only button.
 */
package com.talritra.soptohttp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public final class UpdateDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getActivity().getString(R.string.update_text), getActivity().getString(R.string.app_name)))
                .setTitle(String.format(getActivity().getString(R.string.update_title), getActivity().getString(R.string.app_name)))
                .setIcon(getActivity().getApplicationInfo().icon)

                .setCancelable(false)

                //Update the version now
                .setPositiveButton(getString(R.string.update_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                Uri uri = Uri.parse(prefs.getString("prefUpdateUri", "market://details?id=" + getActivity().getPackageName()));

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // With no app for the URI, startActivity throws and the toast
                                // reports it.
                                try {
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), "Can't find market app on the device!", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

        // Defaults to true, so the later button shows unless the key is set false; its null
        // listener only dismisses the dialog.
        if (AppUtils.getPreferencesForKey("prefUpdateCancelEnabled").getBoolean("prefUpdateCancelEnabled", true))
            //Cancel, remind me later
            builder.setNeutralButton(getActivity().getString(R.string.update_later), null);

        setCancelable(false); // the fragment's own flag overrides the builder's one
        return builder.create();
    }
}
