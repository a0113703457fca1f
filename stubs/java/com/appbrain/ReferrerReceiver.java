// Stand-in for AppBrain's install-referrer receiver: logs the referrer of the install broadcast.
package com.appbrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AppBrain", "Install referrer: " + intent.getStringExtra("referrer"));
    }
}
