/*
 * Receives the value a Promise resolves with, such as a JSONArray.
 */
package com.fenroren.tsugunai;

public interface ResolveCallback {
    void invoke(Object extra);
}
