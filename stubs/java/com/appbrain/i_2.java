// Stand-in for AppBrain's interstitial listener (obfuscated name i_2): d() loaded, a() shown,
// b() clicked, c() closed, a(i_2.a) load error. In the error enum, ordinal 1 is no fill.
package com.appbrain;

public interface i_2 {

    enum a {
        INVALID_REQUEST,
        NO_FILL
    }

    void d();

    void a();

    void b();

    void c();

    void a(a error);
}
