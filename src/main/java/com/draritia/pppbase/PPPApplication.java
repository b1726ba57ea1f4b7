package com.draritia.pppbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: tracks the activity in front, which Util.getCurrentActivity hands to
 * dialogs and intents, and runs the start-up steps once the tab activity has set up DataManager.
 */
public class PPPApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private Activity currentActivity;
    private boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        // Util reaches resources through the tab activity, so the start-up steps wait for it.
        if (!started && activity instanceof TabsFragmentActivity) {
            started = true;
            DebugReporter.cleanupCachedDebugFiles(this);
            if (Util.isDebugBuild()) {
                UIThreadEnforcer.install();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
