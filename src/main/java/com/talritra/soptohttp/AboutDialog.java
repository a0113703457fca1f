/*
 * Builds the About dialog, filling in a version label and a build date formatted from a fixed
 * timestamp. It also checks whether any installed app can handle a mailto intent for the feedback
 * address; if none can, the address is shown as plain text instead of a link.
 */
package com.talritra.soptohttp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AboutDialog extends Dialog {

    AboutDialog(final Context context) {
        super(context);
        setContentView(R.layout.about);
        setTitle("About");
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.about_version)).setText(String.format(Locale.US, "%s Type I", "4.39"));
        ((TextView) findViewById(R.id.about_build_date)).setText(new SimpleDateFormat("dd MMMM yyyy").format(new Date(1490523725275L)));
        final String mailto = context.getString(R.string.email);
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailto, null));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
        // The query uses flags 0, and an empty result list means no activity accepts the mailto
        // intent.
        boolean isIntentSafe = context.getPackageManager().queryIntentActivities(mailIntent, 0).size() > 0;
        if (!isIntentSafe) {
            // No mail app available: show the address as plain text
            final TextView email = ((TextView) findViewById(R.id.about_feedback));
            email.setAutoLinkMask(0);
            email.setText(R.string.email);
        }
    }
}
