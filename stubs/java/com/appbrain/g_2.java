// Stand-in for AppBrain's banner listener (obfuscated name g_2): a() on a click, a(boolean) with
// the result of a load.
package com.appbrain;

public interface g_2 {

    void a();

    void a(boolean loaded);
}
