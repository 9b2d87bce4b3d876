// Stand-in for the publisher's payment SDK: keeps the key press it is handed.
package com.moogle.gameworks_payment_java;

import android.view.KeyEvent;

public class Elysium {
    public static int lastKeyCode;

    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        lastKeyCode = keyCode;
        return true;
    }
}
