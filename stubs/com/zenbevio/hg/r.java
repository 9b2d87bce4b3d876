// Stand-in for the publisher SDK's start-up hook that MainActivity calls first: does nothing.
package com.zenbevio.hg;

import android.app.Activity;

public class r {
    public static void r(Activity activity) {
    }
}
