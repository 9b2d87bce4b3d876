package com.fenroren.tsugunai.extensions;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

import com.fenroren.tsugunai.GameExtManager;

/**
 * Headless fragment for the channel extension, told of the activity's lifecycle by MainActivity.
 */
public class ChannelExtensionFragment extends Fragment {

    /**
     * Adds the fragment to the activity, so the activity's lifecycle reaches it.
     */
    public void bind(GameExtManager manager, Activity activity) {
        activity.getFragmentManager().beginTransaction().add(this, "GWChannelExtension").commit();
    }

    public void initialize() {
        Log.d("ChannelExtension", "initialize");
    }

    public void onDestory() {
        Log.d("ChannelExtension", "onDestory");
    }
}
