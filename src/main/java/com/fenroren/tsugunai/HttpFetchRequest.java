/*
 * Runs an HttpGet for a URL and, after a failure, retries it after a fixed delay on the main
 * looper until a fetch succeeds. Each success hands the body to OnFetch once, with no further
 * polling. At most one task runs at a time, and at most one retry is pending.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HttpFetchRequest {
    private int interval;
    private String url;
    private String tag;
    private Handler fetchHandler;
    private Runnable fetchRunnable;
    private OnFetch onFetch;
    private HttpGet fetchTask;

    public interface OnFetch {
        public void invoke(String result);
    }

    public HttpFetchRequest(String tag, int interval, OnFetch onFetch) {
        this.tag = tag;
        this.interval = interval;
        this.onFetch = onFetch;
        this.fetchHandler = new Handler(Looper.getMainLooper());
    }

    public void fetch(String url) {
        Log.w(this.tag, "[Start] fetch: " + url);
        this.url = url;

        // A pending retry is cancelled first. The url field has already been updated, so a call
        // that is dropped below still changes the URL a later retry uses.
        if (this.fetchRunnable != null) {
            this.fetchHandler.removeCallbacks(this.fetchRunnable);
            this.fetchRunnable = null;
        }

        if (this.fetchTask != null && this.fetchTask.isRunning()) {
            Log.w(this.tag, "[Warning] There is already a fetch task running");
            return;
        }

        this.fetchTask = new HttpGet(this.url, new ResolveCallback() {
            public void invoke(Object data) {
                Log.w(tag, "[Success] fetch()");
                onFetch.invoke((String) data);
            }
        }, new RejectCallback() {
            public void invoke(String errorId, String errorMessage, Object error) {
                Log.w(tag, "[Error] fetch() : " + error.toString());
                retryFetch();
            }
        });
        this.fetchTask.execute();
    }

    private void retryFetch() {
        if (this.fetchRunnable == null) {
            Log.w(tag, String.format("Connection Failed. Retry in %d sec", interval));

            this.fetchRunnable = new Runnable() {
                public void run() {
                    fetch(url);
                }
            };
            // interval is in seconds, so 60 becomes 60000 ms. When the retry runs, fetch clears
            // fetchRunnable, which lets a further failure schedule the next retry.
            this.fetchHandler.postDelayed(this.fetchRunnable, interval * 1000);
        }
        else {
            Log.w(tag, String.format("Connection Failed. Retry in progress"));
        }
    }
}
