package com.fenroren.tsugunai;

/**
 * Carries the two callbacks of an asynchronous call; IAPManager answers through it.
 */
public class Promise {
    private final ResolveCallback resolve;
    private final RejectCallback reject;

    public Promise(ResolveCallback resolve, RejectCallback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    public void resolve(Object value) {
        resolve.invoke(value);
    }

    public void reject(String code, String message, Object extra) {
        reject.invoke(code, message, extra);
    }
}
