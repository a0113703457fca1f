// Stand-in for AppBrain's public ad id (obfuscated name a_2): holds the id string it is made from.
package com.appbrain;

public final class a_2 {
    private final String id;

    private a_2(String id) {
        this.id = id;
    }

    public static a_2 a(String id) {
        return new a_2(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
