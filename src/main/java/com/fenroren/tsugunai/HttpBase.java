package com.fenroren.tsugunai;

import android.os.AsyncTask;

import com.moogle.gameworks_adsdk.utils.FrameworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Base of the HTTP tasks: each runs once in the background.
 */
public abstract class HttpBase extends AsyncTask<Void, Void, Void> {

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    /**
     * Reads the whole response body as text.
     */
    protected String readStream(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return FrameworkUtils.StreamToString(in);
        }
    }
}
