/*
 * Receives the code, message and extra of a rejected Promise.
 */
package com.fenroren.tsugunai;

public interface RejectCallback {
    void invoke(String code, String message, Object extra);
}
