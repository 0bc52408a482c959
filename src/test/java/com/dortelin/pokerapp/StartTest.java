/*
 * Starts the app through AppTestBase and checks that start-up wired the manifest's classes, the
 * script bridge, sign-in and a permission request together.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;

/** The manifest's Application and launcher start the bridge, sign-in and the permission ask. */
public class StartTest extends AppTestBase {
    @Test
    public void startSetsThePartsGoing() {
        assertTrue(activity.getApplication() instanceof GlobalApplication);
        assertEquals(AppActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        // call() comes from AppTestBase; "up" sent to testFuncToNT is expected back with " from
        // native" appended.
        assertEquals("up from native", call("testFuncToNT", "up").data);
        LoginManager.loginAnonymously();
        idle();
        // Exactly one evaluated string means start-up evaluated none of its own, so the count is
        // this login's answer alone.
        assertEquals(1, CocosJavascriptJavaBridge.evaluated().size());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
