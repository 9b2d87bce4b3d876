/*
 * Application subclass that initialises KeyValueDB once the process starts, before any saving
 * through it.
 */
package com.fenroren.tsugunai;

import android.app.Application;

import com.fenroren.keyvaluedb.KeyValueDB;

public class MainApplication extends Application {

    public void Resume() {
    }

    public void Pause() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KeyValueDB.init(this);
    }
}
