/*
 * Loads the native library SM234 once at class initialization and declares native methods over
 * byte arrays, several taking a b value plus data, key or signature arrays.
 */
package com.evretec.c;

/**国密算法
 *
 */
public class a {

    static{
        System.loadLibrary("SM234");
    }

    public native b a();

    public native byte[] a(b algtype, byte[] data);

    public native byte[] b(b algtype, byte[] data);

    public native byte[] a(b algtype, byte[] data, byte[] key);

    public native boolean a(b algtype, byte[] data, byte[] key, byte[] sign);

    public native void a_5();

    public native void a(byte[] key);

    public native byte[] a_6(byte[] data);

    public native byte[] a(byte[] key, byte[] data);

    public native byte[] b(byte[] key, byte[] data);

}
