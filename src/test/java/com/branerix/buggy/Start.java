/*
 * Runs the app from a plain main method. JUnit drives the single test, Robolectric supplies the
 * manifest, the shadows replace native code and billing, and the exit status reports the outcome.
 */
package com.branerix.buggy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start: launches BuggyActivity under Robolectric from the manifest's launcher entry, takes it
// from create to destroy and prints the app's log lines (tags BuggyActivity and buggy).
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure's stack trace goes to stderr, and the process exits with 1 on any failure,
        // so a script can check the status.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.branerix.buggy");
        // The class name comes from the manifest rather than the code, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create through resume, and the three calls after it finish the lifecycle in
        // order.
        Robolectric.buildActivity(activity, launch).setup().pause().stop().destroy();
        // The log covers this whole test, so it holds every line logged from create to destroy.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("BuggyActivity") || item.tag.equals("buggy")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
