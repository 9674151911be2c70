/*
 * Queues a runnable to run later on the app's main thread.
 */
package com.peldetro.common.tool;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
