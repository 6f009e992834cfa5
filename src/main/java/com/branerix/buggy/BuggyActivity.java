/*
 * Hosts a native game inside an Android NativeActivity and connects it to the device and to Play
 * Billing. onCreate loads the "buggy" library first, so the later native setters can pass it the
 * files path, native library path, country code, device model and AssetManager. The same method
 * builds a BillingClient; once it connects, product details for "premium" and owned purchases are
 * queried asynchronously, and the results reach native code through enableBuyButton and
 * enablePremium. The remaining methods are called from native code: buying, restoring, dialogs,
 * toasts and opening URLs, with UI work posted to the UI thread.
 */
package com.branerix.buggy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Locale;

/**
 * Java half of a JNI pair; every method declared native here must have a matching implementation
 * in the loaded "buggy" library.
 */
public class BuggyActivity extends android.app.NativeActivity
{
    private static final String TAG="BuggyActivity";
    /**
     * Static so the AssetManager reference passed to native code in onCreate stays reachable at
     * class level.
     */
    private static AssetManager mgr;

    private static final int RC_REQUEST = 2323;

    /**
     * Stays null until onCreate builds it; refreshPurchases and refreshProducts check for null and
     * return early.
     */
    private BillingClient billingClient = null;
    /**
     * Filled by the product-details callback when the "premium" product is found; buyPremium
     * depends on it being non-null.
     */
    private ProductDetails prodDetails = null;

    /**
     * Receives purchase results after launchBillingFlow. Each PURCHASED purchase that contains
     * "premium" triggers a thank-you dialog and enablePremium; two such purchases in one list
     * would show the dialog twice.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener= new PurchasesUpdatedListener() {
        // Called by the billing library when purchases are updated.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            // The billing library may deliver a null list, for example when a flow is cancelled or
            // fails, so the method stops here.
            if ( purchases==null) {
                Log.w(TAG, "The purchase list is null.");
                return;
            }
            Log.d(TAG, "Updated purchases. Purchase list has size "+purchases.size());
            for (Purchase purchase: purchases) {
                if (!isPremiumPurchase(purchase)) {
                    continue;
                }
                Log.d(TAG,"We got premium.");
                alert("Thank you for upgrading to premium!");
                enablePremium();
            }
        }
    };

    /**
     * Pending purchases are rejected, so premium is unlocked only once the purchase state reaches
     * PURCHASED and "premium" is among its product IDs.
     */
    private static boolean isPremiumPurchase(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getProducts().contains("premium");
    }

    /**
     * Forwards every activity result unchanged to native code, which decides how to handle the
     * request code.
     */
    protected void onActivityResult (int requestCode, int resultCode, android.content.Intent data) {
        Log.d(TAG,"onActivityResult("+requestCode+","+resultCode+","+data);
        nativeOnActivityResult(this, requestCode, resultCode, data);
    }

    private static native void nativeOnActivityResult (BuggyActivity ctx, int requestCode, int resultCode, android.content.Intent data);

    /**
     * Asks the billing service for owned in-app purchases and unlocks premium if any owned
     * purchase qualifies; it never calls disablePremium, so it can only grant.
     */
    private void refreshPurchases() {
        if (this.billingClient==null) {
            Log.w(TAG, "The billingClient has not been created yet, so cannot query purchases.");
            return;
        }
        Log.d(TAG, "Querying purchases asynchronously.");
        // The listener runs later, after the call returns, so enablePremium may be called well
        // after refreshPurchases has finished.
        this.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.d(TAG, "Purchases response of length "+list.size());
                        for (Purchase purchase: list) {
                            if (isPremiumPurchase(purchase)) {
                                enablePremium();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Loads the details for the single in-app product "premium"; buyPremium needs these details
     * before it can start a purchase.
     */
    private void refreshProducts() {
        if (this.billingClient==null) {
            Log.w(TAG, "The billingClient has not been created yet, so cannot refresh products.");
            return;
        }
        Log.d(TAG, "Querying product details asynchronously.");

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                List.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("premium")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        // The buy button is enabled in native code only after matching details arrive, which keeps
        // buyPremium from being offered before prodDetails exists.
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> prodDetailsList) {
                        Log.d(TAG, "Got details for "+prodDetailsList.size()+" products.");
                        for (ProductDetails pd: prodDetailsList) {
                            if (pd.getProductId().equals("premium")) {
                                Log.d(TAG, "Found the premium product details:"+pd.toString());
                                enableBuyButton();
                                // Stores the details for later use by buyPremium; if several
                                // matches came back, the last one would win.
                                prodDetails = pd;
                            }
                        }
                    }
                }
        );
    }


    /**
     * Order matters: the library must load before any native setter runs, and the billing client
     * must exist before its connection listener can call refreshProducts and refreshPurchases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        refreshPurchases();

        // Only logs VM policy violations (leaked closeables and similar); it does not crash the
        // app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
            .detectAll()
            .penaltyLog()
            .build());

        // Load the libraries.
        System.loadLibrary("buggy");

        // Save the files path.
        setFilesPath(this.getApplicationContext().getFilesDir().getAbsolutePath());

        // get app info
        PackageInfo info;
        ApplicationInfo appInfo;

        // Both lookups use a hard-coded package name. If either lookup fails, onCreate returns
        // here, skipping the library path, country, billing setup, fullscreen and AssetManager
        // steps that follow.
        try {
            info = this.getApplicationContext().getPackageManager().getPackageInfo("com.branerix.buggy", 0);
            appInfo = this.getApplicationContext().getPackageManager().getApplicationInfo("com.branerix.buggy", PackageManager.GET_SHARED_LIBRARY_FILES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return;
        }

        Log.v(TAG, "sourceDir "+info.applicationInfo.sourceDir);

        Log.v(TAG, "native library dir "+appInfo.nativeLibraryDir);
        // Gives native code the directory holding the extracted .so files, for example if it needs
        // to load extra libraries itself.
        setLibsPath(appInfo.nativeLibraryDir);

        // Passes a two-letter lowercase code, or "zz" when no code was found (see getUserCountry).
        setCountryCode( getUserCountry());
        setModelName(android.os.Build.MANUFACTURER, android.os.Build.MODEL);

        Log.d(TAG, "Creating Billing Client.");
        snr(android.os.Build.SERIAL);
        // Registers purchasesUpdatedListener to receive purchase results; enablePendingPurchases
        // allows pending transactions, which isPremiumPurchase later ignores until they complete.
        this.billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Query Google Play Billing APIs.
        Log.d(TAG,"Connecting to Google Play Billing.");
        // startConnection is asynchronous, so onCreate goes on with the window setup while the
        // billing service connects.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Runs when connection to Google Play has been lost.
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product and purchase queries run only after a successful connection; any other
                // response code is logged and no billing data is fetched.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing Client is ready.");
                    Log.d(TAG, "PRODUCT_DETAILS support: " + billingClient.isFeatureSupported("fff").toString());
                    refreshProducts();
                    refreshPurchases();
                } else {
                    Log.e(TAG, "Billing Client failed to connect.");
                    Log.e(TAG, billingResult.toString());
                }
            }
        });

        // Instruct the app to adjust the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make fullscreen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Adds the fullscreen flag with OR so the window flags already set stay in place.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);


        // Set the AssetManager
        mgr = getApplicationContext().getResources().getAssets();
        // Native code reads packaged assets through this manager, so it must be set before native
        // code opens any asset.
        setAssetManager(mgr);

        hideNavigation();
    }
    /**
     * Sticky immersive mode. The bars come back when the user swipes, so onWindowFocusChanged
     * calls this again to hide them.
     */
    protected void hideNavigation() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.v(TAG,"onWindowFocusChanged");
        // Re-hides the system bars each time the window regains focus, for example after a dialog
        // or the purchase screen closes.
        if(hasFocus)
            hideNavigation();
    }

    /**
     * Called from native code. Precondition: refreshProducts must already have stored prodDetails,
     * or the log line below throws a NullPointerException. The product is taken from prodDetails,
     * not from productID.
     */
    public void buyPremium(String productID) {
        Log.v(TAG,"Purchasing "+productID);
        Log.d(TAG,"prodDetails = "+prodDetails.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
               List.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(prodDetails)
                                    .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Opens the purchase UI; the final outcome arrives later in purchasesUpdatedListener, and
        // the result logged here only reports whether the flow started.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        Log.i(TAG, "billing result: "+billingResult.toString());
    }

    /**
     * Restoring means querying owned purchases again; this is posted to the UI thread because it
     * is called from native code.
     */
    public void restorePremium(String productID) {
        runOnUiThread(new Runnable() {
            public void run() {
                refreshPurchases();
            }
        });
    }

    /**
     * Native code may call this off the UI thread, so the toast is posted to the UI thread.
     */
    public void showToastAlert(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    native public boolean snr(String serial);
    native public boolean setModelName(String manufacturer, String model);
    native public void disablePremium();
    native public void enablePremium();
    native public void enableBuyButton();
    native public void assertDialogDismissed();

    native public void setAssetManager(AssetManager mgr);

    native public void setCountryCode(String countryCode);

    native public void setFilesPath(String path);

    native public void setLibsPath(String path);

    /**
     * Logs the message with a marker and also shows it to the user in an OK dialog.
     */
    void complain(String message) {
        Log.e( TAG, "*** IAB3 ERROR *** "+message);
        alert( "Error: "+message);
    }

    /**
     * Dialog whose Close button tells native code through assertDialogDismissed that the user has
     * seen the message.
     */
    void alertFatal( final String msg) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        // The listener is built on the calling thread but only runs on the UI thread once the
        // dialog is clicked.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                assertDialogDismissed();
            }
        };
        runOnUiThread(new Runnable() {
            public void run() {
                bld.setMessage(msg);
                bld.setNeutralButton("Close", listener);
                bld.create().show();
            }
        });
    }



    /**
     * Turns a native launch error code into a message; pressing Close finishes the activity and
     * ends the process.
     */
    void reportFailedLaunch(int err) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        };
        String msg = "Unknown error";
        // Codes outside 0 to -5 keep "Unknown error"; for example err = -4 shows "No matching EGL
        // config." and err = 7 shows "Unknown error".
        switch(err) {
            case 0: msg = "No error."; break;
            case -1: msg = "Insufficient resources. Close all other apps and try again."; break;
            case -2: msg = "Failed to create OpenGL ES2 context."; break;
            case -3: msg = "Failed to create OpenGL ES3 context. Incompatible device."; break;
            case -4: msg = "No matching EGL config."; break;
            case -5: msg = "No window."; break;
        }
        // The Runnable can only capture a final variable, so the chosen message is copied into
        // one.
        final String finalMsg=msg;
        runOnUiThread(new Runnable() {
            public void run() {
                bld.setMessage(finalMsg);
                bld.setNeutralButton("Close", listener);
                bld.create().show();
            }
        });
    }



    /**
     * Shows a plain message dialog with a single OK button that has no listener, so pressing OK
     * just closes it.
     */
    void alert( final String msg ) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        runOnUiThread(new Runnable() {
            public void run() {
                bld.setMessage(msg);
                bld.setNeutralButton("OK", null);
                bld.create().show();
            }
        });

    }

    /**
     * Opens the URL with ACTION_VIEW in whichever app handles it, usually a browser.
     */
    public void launchURL( String url ) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Picks the SIM country first, then the network country on phones that are not CDMA, and
     * otherwise returns "zz". For example, a SIM ISO of "US" becomes "us", and an empty SIM ISO on
     * a GSM phone falls back to the network ISO.
     */
    public String getUserCountry() {
        String country = "zz";
        try {
            final TelephonyManager tm = (TelephonyManager) this.getApplicationContext().
                    getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Only two-letter results are accepted. The network ISO is skipped on CDMA phones,
            // where it may not be reliable.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                country = simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    country = networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (final Exception e) {
        }
        // Any exception, such as a missing telephony service, leaves the default "zz" in place.
        return country;
    }
}
