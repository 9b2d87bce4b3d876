/*
 * Runs one HTTP GET for the URL given at construction and hands the response body to the resolve
 * callback, or the error to reject. doInBackground calls execute, which connects with 30-second
 * limits, checks the status and reads the body through HttpBase.readStream.
 */
package com.fenroren.tsugunai;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGet extends HttpBase{
    private ResolveCallback resolve;
    private RejectCallback reject;
    private String urlStr;

    public HttpGet(String urlStr, ResolveCallback resolve, RejectCallback reject){
        this.urlStr = urlStr;
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String result = execute();
            resolve.invoke(result);
        } catch (IOException e) {
            e.printStackTrace();
            reject.invoke("network_error", "Failed Get request", e);
        }
        return null;
    }

    private String execute() throws IOException {
        URL url = new URL(this.urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.connect();
        final int statusCode = conn.getResponseCode();

        // Only 200–299 pass, so a 304 or a 404 throws a message-less IOException.
        if (statusCode < 200 || 300 <= statusCode) {
            throw new IOException();
        }

        return readStream(conn);
    }
}
