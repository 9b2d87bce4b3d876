package com.fenroren.tsugunai.extensions;

/**
 * The result of showing a rewarded ad.
 */
public interface IMovieRewardCallback {
    void onShowSuccess();

    void onShowFail();
}
