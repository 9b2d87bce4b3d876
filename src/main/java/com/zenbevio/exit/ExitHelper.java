package com.zenbevio.exit;

import android.content.Context;

/**
 * Helper class for unity3d exit mechanism.
 */
public class ExitHelper {
    /**
     * Does nothing.
     */
    public static void scheduleExit(Context context) {
    }
}
