// Stand-in for the game engine's view (the engine and its renderer are not rebuilt here): an
// empty ViewGroup that keeps whether the game is suspended and the last key pressed on it.
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public boolean suspended;
    public int lastKeyDown;

    public EbitenView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastKeyDown = keyCode;
        return true;
    }

    public void suspendGame() {
        suspended = true;
    }

    public void resumeGame() {
        suspended = false;
    }

    protected void onErrorOnGameUpdate(Exception err) {
    }
}
