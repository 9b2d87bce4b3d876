package com.zenbevio.exit;

import android.content.Context;
import android.os.Handler;

/**
 * Helper class for unity3d exit mechanism.
 */
public class ExitHelper {
    public static void scheduleExit(Context context) {
        new Handler(context.getMainLooper()).post(new ExitRunnable());
    }
}
