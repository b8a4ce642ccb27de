// Stand-in for the Echoss touch-stamp SDK's EchossManager (com.stamp12cm.echosdk, proprietary,
// not served). Its licence check cannot be made here: initialisation always refuses, through the
// listener's OnInitError, as a failed licence check does.
package com.stamp12cm.echosdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class EchossManager {

    public interface OnEchossManagerListener {
        void OnInit(String code, String message);

        void OnInitError(String errorCode, String message);
    }

    /** Error code handed to OnInitError: the licence was refused. */
    public static final String ERROR_LICENSE = "E0001";

    private static Handler handler;
    private static Runnable pending;

    public static void initEchossLibAutoRetry(Activity activity, String licenseKey, boolean b1, boolean b2,
                                              final OnEchossManagerListener listener, long retryMs) {
        stopEchossLibAutoRetry();
        handler = new Handler(Looper.getMainLooper());
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.OnInitError(ERROR_LICENSE, "license refused");
            }
        };
        handler.post(pending);
    }

    public static void stopEchossLibAutoRetry() {
        if (handler != null && pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = null;
    }
}
