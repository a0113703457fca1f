// Stand-in for the Millennial Media SDK's initialiser: takes the application and returns.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {

    public static void initialize(Application application) {
    }
}
