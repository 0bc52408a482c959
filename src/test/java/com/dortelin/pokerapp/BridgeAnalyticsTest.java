/*
 * Drives the Firebase Analytics bridge calls and observes them through the verbose lines Analytics
 * writes under the FA log tag. beforeStart wires the real measurement service into Robolectric's
 * bindService and makes the FA tag loggable. The test then polls the log after each call, because
 * Analytics records on background threads.
 */
package com.dortelin.pokerapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * initFirebase, setFireBaseUserProp and logFirebaseEvent through the real Firebase Analytics.
 * Analytics keeps one state a process, so its calls are tried in one launch, in a process of their
 * own (surefire does not reuse forks).
 */
public class BridgeAnalyticsTest extends AppTestBase {
    @Override
    protected void beforeStart(Application app) {
        // The three permissions are granted before start, as a device would hold them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK);
        // Analytics records through its own service, which Robolectric binds only when told to.
        Intent bind = new Intent("com.google.android.gms.measurement.START").setClassName(app, AppMeasurementService.class.getName());
        // The service is created and bound by hand, and its binder registered for the component,
        // so the app's bindService gets a live binder.
        IBinder binder = Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        // Makes the FA tag loggable at verbose, which every wait below depends on.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
    }

    /** Waits for Analytics to log a line that holds every part. */
    private static void waitForAnalytics(String... parts) throws InterruptedException {
        // Succeeds only when a single FA line contains all the parts, not when they are spread
        // over several lines.
        waitFor(() -> ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> {
            for (String part : parts) {
                if (!log.msg.contains(part)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void analyticsCallsReachFirebaseAnalytics() throws Exception {
        // enable 1 turns measurement on, while userporp 0 sets non_personalized_ads to 1, so the
        // two values run opposite.
        call("initFirebase", "{\"enable\":\"1\",\"userporp\":\"0\"}");
        waitForAnalytics("Setting app measurement enabled (FE): true");
        waitForAnalytics("Setting user property: non_personalized_ads(_npa), 1");

        // Each key of the object becomes its own user property.
        call("setFireBaseUserProp", "{\"vip\":\"gold\",\"seat\":\"3\"}");
        waitForAnalytics("Setting user property: vip, gold");
        waitForAnalytics("Setting user property: seat, 3");

        // A key ending in _i is read as an integer, so x becomes 0. One ending in _f is read as a
        // decimal, so 3 becomes 3.0. Any other key stays a string.
        call("logFirebaseEvent", "{\"eventName\":\"hand_won\",\"param\":"
                + "{\"level_i\":\"12\",\"bad_i\":\"x\",\"score_f\":\"3\",\"name\":\"bob\"}}");
        waitForAnalytics("Logging event: origin=app,name=hand_won", "level_i=12", "bad_i=0", "score_f=3.0", "name=bob");
        // An event without param is still logged.
        call("logFirebaseEvent", "{\"eventName\":\"hand_lost\"}");
        waitForAnalytics("Logging event: origin=app,name=hand_lost");

        // enable 0 turns measurement off again within the same process.
        call("initFirebase", "{\"enable\":\"0\",\"userporp\":\"1\"}");
        waitForAnalytics("Setting app measurement enabled (FE): false");
    }
}
