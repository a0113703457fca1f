package com.talritra.soptohttp;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric as a device would, and prints what it shows.
 * {@code mvn -B test -Dtest=Launcher [-Dsop=sop://HOST:PORT/CHANNEL] [-Dseconds=N]}
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() {
        Host host = new Host();
        host.out = System.out;
        host.launch();
        host.pump();
        String sop = System.getProperty("sop");
        if (sop != null && !sop.isEmpty())
            host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(sop)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        long seconds = Long.getLong("seconds", 60);
        boolean[] started = {false};
        boolean stopped = host.runUntil(() -> (started[0] |= host.service != null) && host.service == null, seconds * 1000);
        System.out.println("[launcher] " + (stopped ? "service stopped" : seconds + " s passed"));
        if (host.service != null) { // the client's process does not outlive the run
            host.binder().stop();
            host.runUntil(() -> host.service == null, 10000);
        }
        Host.killLeftoverClient();
    }
}
