/*
 * Keeps one headless Fragment that attaches to a bound Activity and owns the analytics, channel
 * and ad extension fragments. bindActivity must run before the first getInstance, because the
 * instance is created once and cached, and its extensions are built and initialized only if an
 * activity was bound at that moment. The onActivity methods forward start, stop and pause to the
 * extensions in the order ad, analytics, channel, while resume and destroy do nothing. Two helpers
 * stand apart from this: an alert shown on the UI thread and a GET request run on its own thread.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;
import android.view.View;

import com.moogle.gameworks_adsdk.utils.FrameworkUtils;
import com.moogle.gwjniutils.gwcoreutils.ui.MaterialDialog;
import com.fenroren.tsugunai.extensions.AdExtensionFragment;
import com.fenroren.tsugunai.extensions.AnalyticsExtensionFragment;
import com.fenroren.tsugunai.extensions.ChannelExtensionFragment;
import com.fenroren.tsugunai.extensions.INetworkFetchCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GameExtManager extends Fragment {
    private static Activity currentActivity;
    private static GameExtManager instance;
    private AnalyticsExtensionFragment analyticsExtensionFragment;
    private ChannelExtensionFragment channelExtensionFragment;
    private AdExtensionFragment adExtensionFragment;

    /**
     * Only stores the activity for later getInstance and showAlertDialog calls; the extensions of
     * an existing instance keep the activity they were bound with.
     */
    public static void bindActivity(Activity activity) {
        currentActivity = activity;
    }

    public static GameExtManager getInstance() {
        if (instance == null) {
            // The instance is cached even when no activity is bound, and in that case the
            // extension getters keep returning null.
            instance = new GameExtManager();

            if (currentActivity == null) {
                Log.e("GameExtManager", "GameExtManager currentActivity is null, did you bind GameExtManager to cocos2dx activity ?");
            } else {
                // Each extension is bound to this fragment and the activity before its initialize
                // call, and the three are set up in the order analytics, channel, ad.
                currentActivity.getFragmentManager().beginTransaction().add(instance, "GWGameExtManager").commit();
                instance.analyticsExtensionFragment = new AnalyticsExtensionFragment();
                instance.analyticsExtensionFragment.bind(instance, currentActivity);
                instance.analyticsExtensionFragment.initialize();
                instance.channelExtensionFragment = new ChannelExtensionFragment();
                instance.channelExtensionFragment.bind(instance, currentActivity);
                instance.channelExtensionFragment.initialize();
                instance.adExtensionFragment = new AdExtensionFragment();
                instance.adExtensionFragment.bind(instance, currentActivity);
                instance.adExtensionFragment.initialize();
            }
        }
        return instance;
    }

    public void initialize() {
        Log.d("GameExtManager", "init GameExtManager Instance");
    }

    public void showAlertDialog(String title, String desc) {
        // Posted with runOnUiThread so the dialog can be requested from any thread; its OK button
        // only dismisses it.
        currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                final MaterialDialog tdialog = new MaterialDialog(currentActivity)
                    .setTitle(title)
                    .setMessage(desc);
                tdialog.setNegativeButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tdialog.dismiss();
                    }
                });
                tdialog.show();
            }
        });
    }

    public AdExtensionFragment getAdExtensionFragment() {
        return this.adExtensionFragment;
    }

    public AnalyticsExtensionFragment getAnalyticsExtensionFragment() {
        return this.analyticsExtensionFragment;
    }

    public ChannelExtensionFragment getChannelExtensionFragment() {
        return this.channelExtensionFragment;
    }

    public void onActivityStart() {
        this.getAdExtensionFragment().onStart();
        this.getAnalyticsExtensionFragment().onStart();
        this.getChannelExtensionFragment().onStart();
    }

    public void onActivityStop() {
        this.getAdExtensionFragment().onStop();
        this.getAnalyticsExtensionFragment().onStop();
        this.getChannelExtensionFragment().onStop();
    }

    public void onActivityPause() {
        this.getAdExtensionFragment().onPause();
        this.getAnalyticsExtensionFragment().onPause();
        this.getChannelExtensionFragment().onPause();
    }

    public void onActivityResume() {
    }

    public void onActivityDestory() {

    }

    /**
     * Each call starts a new thread, and the callback runs on that thread, not on the UI thread.
     * Only status 200 counts as success and gives {result: body, code: success}. Any other status,
     * such as 404, gives {result: "404", code: network_err}, and any exception gives {result:
     * unknown, code: network_err}.
     */
    public static void getUrlRequest(final String url, final INetworkFetchCallback fetchCallback) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    URL obj = new URL(url);

                    HttpURLConnection httpConnection = (HttpURLConnection)obj.openConnection();
                    httpConnection.setRequestMethod("GET");
                    // The connection attempt is limited to 5000 ms.
                    httpConnection.setConnectTimeout(5000);

                    int code = httpConnection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream stream = httpConnection.getInputStream();
                        String body = FrameworkUtils.StreamToString(stream);
                        final Map<String, String> args = new HashMap<String, String>() {{
                            put("result", body);
                            put("code", "success");
                        }};
                        fetchCallback.OnSuccess(args);
                    } else {
                        // ERROR
                        final Map<String, String> args = new HashMap<String, String>() {{
                            put("result", String.format("%d", code));
                            put("code", "network_err");
                        }};
                        fetchCallback.OnFail(args);
                    }
                } catch(Exception e) {
                    e.printStackTrace();

                    final Map<String, String> args = new HashMap<String, String>() {{
                        put("result", "unknown");
                        put("code", "network_err");
                    }};
                    fetchCallback.OnFail(args);
                }
            }
        }).start();
    }
}
