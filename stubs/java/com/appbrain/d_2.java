// Stand-in for AppBrain's start-up (obfuscated name d_2). a(String) takes one of the ids the app
// registers before the start and keeps it; a(Context) starts AppBrain here, which binds
// com.appbrain.ads.Preferences to SharedPreferences. Nothing is asked of a server.
package com.appbrain;

import android.content.Context;

import com.appbrain.ads.Preferences;

import java.util.LinkedHashSet;
import java.util.Set;

public final class d_2 {
    private static final Set<String> ids = new LinkedHashSet<String>();

    private d_2() {
    }

    public static synchronized void a(String id) {
        ids.add(id);
    }

    public static void a(Context context) {
        Preferences.init(context);
    }
}
