/*
 * Keeps the Application in a static field and tracks from process start whether an activity is in
 * the foreground. This lets the script create Adjust later, on demand, and tell it at once about a
 * resume it missed. initAdjust reads that static instance, so it may only run after onCreate. The
 * lifecycle callbacks forward every resume and pause to Adjust and record the latest one in a
 * flag.
 */
package com.dortelin.pokerapp;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * The manifest's Application. Adjust is started only when the script asks for it (initAdjust),
 * and follows the activities' resumes and pauses from then on.
 */
public class GlobalApplication extends Application {
    private static GlobalApplication instance;
    /**
     * Registered in onCreate, before any activity exists, so the flag is already right when the
     * script calls initAdjust.
     */
    private final AdjustLifecycleCallbacks adjustCallbacks = new AdjustLifecycleCallbacks();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(adjustCallbacks);
    }

    public static void initAdjust(String appToken) {
        // A debuggable build selects the sandbox environment and any other build production; the
        // Adjust test expects production.
        boolean isDebug = (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String environment = isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        Adjust.onCreate(new AdjustConfig(instance, appToken, environment));
        // Adjust sends nothing until it sees a resume, and the script starts it in a resumed activity.
        if (instance.adjustCallbacks.resumed) {
            Adjust.onResume();
        }
    }

    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * True between a resume and the next pause. When one activity replaces another, its pause
         * comes before the new resume, so the flag ends true.
         */
        private boolean resumed;

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
