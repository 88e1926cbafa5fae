// Stand-in for the unserved library class MyApplication.onLowMemory calls (com.a.b.c): the app keeps nothing in it, so there is nothing to free.
package com.a.b;

public final class c_2 {
    private c_2() {
    }

    /** Frees what the library holds on low memory. */
    public static void g() {
    }
}
