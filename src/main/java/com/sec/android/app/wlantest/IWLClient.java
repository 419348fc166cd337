/*
 * Bridges Java to the native wifitest library, which static initialisation loads before any native
 * call can run. Each instance registers itself with native code through native_setup in the
 * constructor and is undone by mfgRelease. The command methods are static, so they can be called
 * without a particular instance.
 */
package com.sec.android.app.wlantest;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Java bridge to the native "wifitest" library.
 */
class IWLClient {
    private static final String TAG = "IWLClient";

    /* used by native code */
    private int mNativeContext;

    static {
        // If the library cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("wifitest");
    }

    /**
     * Create a new IWLClient
     *
     * @see #mfgRelease()
     */
    public
    IWLClient() {
        Log.e(TAG, "Calling Native Setup!!!");
        // A weak reference lets native code reach this object without keeping it alive.
        native_setup(new WeakReference<IWLClient>(this));
        Log.e(TAG, "After Native Setup!!!");
    }

    public void
    mfgRelease()
    {
        Log.d(TAG, "Inside mfgRelease");
        release();
        Log.d(TAG, "End of mfgRelease");
    }


    public static native byte[]
    executeCommand(int mfgCommand, int arg1, int arg2);

    public static native byte[]
    executeDutCommand(int arg1, int arg2);

    public static native String
    executeDutCommandGetStr(int arg1, int arg2);

    public static native boolean
    startRx(int arg1, int arg2);

    public static native boolean
    startTx(int arg1, int arg2,
	    int arg3, int arg4, int arg5, int arg6);

    public static native String
    parseCommand(char data[], CommandData dataobj);

    public static native boolean
    isCommandComplete(char data[], int length);

    public static native boolean
    stopRx(CommandData cpadata);

    private final native void
    native_setup(Object weak_this);

    private final native void
    release();
}
