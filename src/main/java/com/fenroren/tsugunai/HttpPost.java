/*
 * Sends the JSON params as a UTF-8 POST body and passes the response text to resolve, or any
 * IOException to reject. execute serialises the params, sets the JSON headers and the 30-second
 * connect and read limits, writes the body, checks the status and then reads the reply through
 * HttpBase.readStream. Non-2xx replies are logged with the URL, body, code and message before they
 * are turned into an IOException.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpPost extends HttpBase{

    private static final String TAG = "HttpPost";

    private ResolveCallback resolve;
    private RejectCallback reject;
    private JSONObject params;
    private String urlStr;

    public HttpPost(String urlStr, JSONObject params, ResolveCallback resolve, RejectCallback reject){
        this.urlStr = urlStr;
        this.params = params;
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
        // The local String shadows the JSONObject field, so every later use of params in this
        // method means the serialised text.
        String params = this.params.toString();
        URL url = new URL(this.urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        // Content-Length counts UTF-8 bytes, not characters, so a body of "é" sends a length of 2
        // rather than 1.
        byte[] body = params.getBytes("UTF-8");
        conn.setRequestProperty("Content-Length",  String.valueOf(body.length));
        // try-with-resources closes the stream, which ends the body before the status is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }

        // Reading the status completes the request, so the body must be written and closed before
        // this call.
        final int statusCode = conn.getResponseCode();

        // Accepts only 200–299, so a 201 passes and a 302 or a 500 is logged and rejected.
        if (statusCode < 200 || 300 <= statusCode) {
            Log.e(TAG, String.format("Post to %s with params %s failed with statusCode=%d message=%s",
                    this.urlStr, params, statusCode, conn.getResponseMessage()));
            throw new IOException();
        }

        return readStream(conn);
    }
}
