/*
 * Drives the Adjust bridge calls and inspects the packages Adjust persists to its queue file
 * rather than anything sent over the network. initAdjust must come first: its session is package
 * 0, and each logAdjustEvent then appends one event package in call order. Adjust writes the queue
 * from its own threads, so adjustQueue polls the file until enough packages are there.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.ActivityPackage;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * initAdjust, logAdjustEvent and getAdjustID through the real Adjust 4, up to the packages it
 * queues for its servers (there is no network here). Adjust keeps one state a process, so its calls
 * are tried in one launch, in a process of their own (surefire does not reuse forks).
 */
public class BridgeAdjustTest extends AppTestBase {
    @Override
    protected void beforeStart(Application app) {
        // Granted before the activity starts, as a device would hold them from install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Adjust's queue of packages for its servers, once it holds count of them. */
    private List<ActivityPackage> adjustQueue(int count) throws Exception {
        // Adjust writes its queue as one Java-serialized List in the app's files directory.
        File queue = new File(activity.getFilesDir(), "AdjustIoPackageQueue");
        List<ActivityPackage> packages = new ArrayList<>();
        waitFor(() -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
                // Cleared on every try so the list holds exactly the last complete read.
                packages.clear();
                for (Object item : (List<?>) in.readObject()) {
                    packages.add((ActivityPackage) item);
                }
            } catch (Exception notYetWritten) {
                return false;
            }
            return packages.size() >= count;
        });
        return packages;
    }

    @Test
    public void adjustCallsReachAdjust() throws Exception {
        call("initAdjust", "{\"appToken\":\"apptoken1234\"}");
        // The first package is the session started by initAdjust; the Robolectric app is not
        // debuggable, so it reports production.
        Map<String, String> session = adjustQueue(1).get(0).getParameters();
        assertEquals("apptoken1234", session.get("app_token"));
        assertEquals("production", session.get("environment"));

        call("logAdjustEvent", "{\"eventName\":\"ev1234\",\"revenue\":\"1.99\",\"currency\":\"EUR\"}");
        call("logAdjustEvent", "{\"eventName\":\"ev5678\",\"revenue\":0,\"currency\":\"EUR\"}");
        List<ActivityPackage> queue = adjustQueue(3);
        Map<String, String> paid = queue.get(1).getParameters();
        assertEquals("ev1234", paid.get("event_token"));
        // The revenue string 1.99 is sent with five decimals.
        assertEquals("1.99000", paid.get("revenue"));
        assertEquals("EUR", paid.get("currency"));
        Map<String, String> free = queue.get(2).getParameters();
        assertEquals("ev5678", free.get("event_token"));
        // A revenue of 0 leaves the event without any revenue parameter.
        assertFalse(free.containsKey("revenue"));

        // Adjust learns an adid from its servers only.
        assertEquals("{\"adid\":\"\"}", call("getAdjustID", null).data);
    }
}
