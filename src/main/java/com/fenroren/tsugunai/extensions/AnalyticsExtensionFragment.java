package com.fenroren.tsugunai.extensions;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

import com.fenroren.tsugunai.GameExtManager;

/**
 * Headless fragment for the analytics extension.
 */
public class AnalyticsExtensionFragment extends Fragment {

    /**
     * Adds the fragment to the activity, so the activity's lifecycle reaches it.
     */
    public void bind(GameExtManager manager, Activity activity) {
        activity.getFragmentManager().beginTransaction().add(this, "GWAnalyticsExtension").commit();
    }

    public void initialize() {
        Log.d("AnalyticsExtension", "initialize");
    }
}
