package com.fenroren.tsugunai.extensions;

import java.util.Map;

/**
 * The result of GameExtManager.getUrlRequest: "result" and "code".
 */
public interface INetworkFetchCallback {
    void OnSuccess(Map<String, String> args);

    void OnFail(Map<String, String> args);
}
