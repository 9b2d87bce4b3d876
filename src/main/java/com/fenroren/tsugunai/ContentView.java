package com.fenroren.tsugunai;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * The activity's view: builds the models and services and shows the game view.
 */
public class ContentView extends FrameLayout {
    private RuntimeView runtimeView;

    public ContentView(Activity activity, ActivityManager activityManager, IAPManager iapManager) {
        super(activity);
        ConfigModel configModel = new ConfigModel(activityManager);
        LocalizeModel localizeModel = new LocalizeModel(activityManager);
        UserModel userModel = new UserModel(activityManager);
        // A language the player chose before holds over the device's, and must be set before the
        // RuntimeView reads it for boot.
        if (!userModel.getLanguage().isEmpty()) {
            localizeModel.setLanguage(userModel.getLanguage());
        }
        ShopService shopService = new ShopService(activityManager, iapManager, configModel, userModel);
        CreditService creditService = new CreditService(configModel, userModel, shopService);
        runtimeView = new RuntimeView(activity, configModel, localizeModel, userModel, creditService, shopService);
        addView(runtimeView);
    }

    public void onStart() {
        runtimeView.onStart();
    }

    public void onResume() {
        runtimeView.resumeGame();
    }

    public void onPause() {
        runtimeView.suspendGame();
    }

    public void pressBackKey() {
        runtimeView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runtimeView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
