package com.branerix.buggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuggyActivityTest {
    /**
     * Tests mask the visibility with these two flags, so other system UI bits the activity may set
     * do not affect the comparison.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * setup() runs create, start, postCreate, resume and visible, so everything the activity does
     * while starting has reached the shadow before a test reads it.
     */
    private static BuggyActivity launch() {
        return Robolectric.buildActivity(BuggyActivity.class).setup().get();
    }

    /**
     * The shadow's public fields hold the last values the activity passed to each native method.
     */
    private static ShadowBuggyActivity game(BuggyActivity activity) {
        return Shadow.extract(activity);
    }

    /**
     * Work that the activity posts to the main looper runs only when the looper is drained, so
     * assertions that depend on it must call this first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null when no dialog has been shown in the current test, which is what the unpaid
     * purchase case relies on.
     */
    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertDialog(String message, String button) {
        AlertDialog dialog = latestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Only the neutral button is read, because every dialog these tests expect offers a single
        // button there.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    private static boolean logged(String message) {
        // Matches substrings of messages logged under the activity's tag only; lines logged by the
        // shadow use the tag "buggy".
        return ShadowLog.getLogsForTag("BuggyActivity").stream().anyMatch(log -> log.msg.contains(message));
    }

    @Test
    public void launchHandsTheGameItsSetupAndConnectsBilling() {
        BuggyActivity activity = launch();
        ShadowBuggyActivity game = game(activity);
        assertEquals(activity.getFilesDir().getAbsolutePath(), game.filesPath);
        // The launch test sets no SIM or network country, and the game gets "zz", the same
        // fallback the country test reaches in its last case.
        assertEquals("zz", game.countryCode);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, game.modelName);
        assertEquals(Build.SERIAL, game.serial);
        assertSame(activity.getAssets(), game.assetManager);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(HIDDEN, activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN);
        assertTrue(logged("Billing Client is ready."));
    }

    @Test
    public void focusHidesTheBarsAgain() {
        BuggyActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the cleared flags alone; only gaining focus hides the bars again.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void listedPremiumEnablesTheBuyButton() {
        assertTrue(game(launch()).buyButtonEnabled);
    }

    @Test
    public void buyPremiumEnablesPremiumOnlyWhenPaid() {
        BuggyActivity activity = launch();
        // Unpaid, the flow ends with USER_CANCELED and a null purchase list, so no thank-you
        // dialog appears and premium stays off.
        activity.buyPremium("premium");
        assertNull(latestDialog());
        assertFalse(game(activity).premium);

        // Writes the paying flag to the app's preferences, so every later billing flow in this
        // test completes a purchase.
        BillingClient.startPaying(activity);
        activity.buyPremium("premium");
        assertDialog("Thank you for upgrading to premium!", "OK");
        assertTrue(game(activity).premium);
    }

    @Test
    public void ownedPremiumIsRestoredAtStartAndOnRequest() {
        BuggyActivity activity = launch();
        // Nothing is owned yet, so the purchase query returns an empty list and premium stays off.
        activity.restorePremium("premium");
        idle();
        assertFalse(game(activity).premium);

        BillingClient.startPaying(activity);
        activity.buyPremium("premium");
        // A fresh activity, built after the purchase stored "premium" as owned, turns premium on
        // at start.
        assertTrue(game(launch()).premium);

        // Premium is cleared by hand so that only the explicit restore below can turn it back on.
        game(activity).premium = false;
        activity.restorePremium("premium");
        idle();
        assertTrue(game(activity).premium);
    }

    @Test
    public void showToastAlertShowsAShortToast() {
        launch().showToastAlert("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void alertAndComplainShowTheirMessageWithOk() {
        BuggyActivity activity = launch();
        activity.alert("Level done");
        assertDialog("Level done", "OK");
        activity.complain("disk full");
        // complain prefixes "Error: " to the message in the dialog and also logs the message.
        assertDialog("Error: disk full", "OK");
        assertTrue(logged("disk full"));
    }

    @Test
    public void alertFatalCloseTellsTheGame() {
        BuggyActivity activity = launch();
        activity.alertFatal("Out of memory");
        assertDialog("Out of memory", "Close");
        // Clicking Close must reach the game's assertDialogDismissed exactly once.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, game(activity).dialogsDismissed);
    }

    @Test
    public void reportFailedLaunchNamesTheError() {
        BuggyActivity activity = launch();
        // -2 has its own text, while 7, a code without one, falls back to "Unknown error"; both
        // dialogs use Close.
        activity.reportFailedLaunch(-2);
        assertDialog("Failed to create OpenGL ES2 context.", "Close");
        activity.reportFailedLaunch(7);
        assertDialog("Unknown error", "Close");
    }

    @Test
    public void launchURLStartsAViewIntent() {
        BuggyActivity activity = launch();
        activity.launchURL("https://example.com/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/help"), intent.getData());
    }

    @Test
    public void userCountryComesFromSimThenNetworkElseZz() {
        BuggyActivity activity = launch();
        // The activity reads the application context's TelephonyManager, so settings made on this
        // shadow reach getUserCountry.
        ShadowTelephonyManager tm = shadowOf(activity.getApplicationContext().getSystemService(TelephonyManager.class));
        tm.setSimCountryIso("DE");
        tm.setNetworkCountryIso("FR");
        // The SIM code wins over the network code and is lowercased, so "DE" gives "de".
        assertEquals("de", activity.getUserCountry());
        tm.setSimCountryIso("");
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // With an empty SIM code and a GSM phone, the network code "FR" is used, giving "fr".
        assertEquals("fr", activity.getUserCountry());
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // On a CDMA phone the network code is ignored although it is still "FR", so the result
        // falls back to "zz".
        assertEquals("zz", activity.getUserCountry());
    }

    @Test
    public void activityResultsReachTheGame() {
        BuggyActivity activity = launch();
        Intent data = new Intent("done");
        activity.onActivityResult(2323, Activity.RESULT_OK, data);
        ShadowBuggyActivity game = game(activity);
        // Both codes are joined into one string so that a failure shows the two values together.
        assertEquals(2323 + " " + Activity.RESULT_OK, game.requestCode + " " + game.resultCode);
        assertSame(data, game.resultData);
    }
}
