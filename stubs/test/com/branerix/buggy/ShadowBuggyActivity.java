// Stand-in for libbuggy, the game's native engine and renderer, which is not rebuilt: it implements
// BuggyActivity's native methods, keeps what the game is handed for the tests, and logs each call
// under the tag "buggy".
package com.branerix.buggy;

import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(BuggyActivity.class)
public class ShadowBuggyActivity extends ShadowNativeActivity {
    private static final String TAG = "buggy";

    public String filesPath, libsPath, countryCode, modelName, serial;
    public AssetManager assetManager;
    public boolean premium, buyButtonEnabled;
    public int dialogsDismissed;
    public int requestCode, resultCode;
    public Intent resultData;

    @Implementation
    public boolean snr(String serial) {
        Log.d(TAG, "snr " + serial);
        this.serial = serial;
        return true;
    }

    @Implementation
    public boolean setModelName(String manufacturer, String model) {
        Log.d(TAG, "setModelName " + manufacturer + " " + model);
        modelName = manufacturer + " " + model;
        return true;
    }

    @Implementation
    public void disablePremium() {
        Log.d(TAG, "disablePremium");
        premium = false;
    }

    @Implementation
    public void enablePremium() {
        Log.d(TAG, "enablePremium");
        premium = true;
    }

    @Implementation
    public void enableBuyButton() {
        Log.d(TAG, "enableBuyButton");
        buyButtonEnabled = true;
    }

    @Implementation
    public void assertDialogDismissed() {
        Log.d(TAG, "assertDialogDismissed");
        dialogsDismissed++;
    }

    @Implementation
    public void setAssetManager(AssetManager mgr) {
        Log.d(TAG, "setAssetManager " + mgr);
        assetManager = mgr;
    }

    @Implementation
    public void setCountryCode(String countryCode) {
        Log.d(TAG, "setCountryCode " + countryCode);
        this.countryCode = countryCode;
    }

    @Implementation
    public void setFilesPath(String path) {
        Log.d(TAG, "setFilesPath " + path);
        filesPath = path;
    }

    @Implementation
    public void setLibsPath(String path) {
        Log.d(TAG, "setLibsPath " + path);
        libsPath = path;
    }

    @Implementation
    protected static void nativeOnActivityResult(BuggyActivity ctx, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "nativeOnActivityResult " + requestCode + " " + resultCode + " " + data);
        ShadowBuggyActivity game = Shadow.extract(ctx);
        game.requestCode = requestCode;
        game.resultCode = resultCode;
        game.resultData = data;
    }
}
