// Stand-in for the game engine's gomobile binding: the storage the engine reads and writes
// through the app.
package com.fenroren.runtime.mobile;

public interface LocalStorage {
    byte[] get(String name);

    void set(String name, byte[] data);
}
