/*
 * Turns Android lifecycle callbacks into two events: background when the system trims memory at
 * the UI-hidden level, and foreground on the first activity resume after that. One boolean links
 * the two, so repeated trims while already hidden, or resumes while already in front, raise
 * nothing. Only onActivityResumed and onTrimMemory act; every other callback is empty.
 */
package io.rollout.android.client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Tells when the app goes to the background (its UI is hidden) and comes back to the foreground
 * (an activity resumes after that).
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public interface Events {
        void onForegroundEvent();

        void onBackgroundEvent();
    }

    private final Events events;
    /**
     * Starts false, so activity resumes before the first UI-hidden trim raise no foreground event.
     */
    private boolean inBackground = false;

    public ApplicationLifecycleHandler(Events events) {
        this.events = events;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            inBackground = false;
            events.onForegroundEvent();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the exact TRIM_MEMORY_UI_HIDDEN level counts; any other trim level leaves the state
        // as it is.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && !inBackground) {
            inBackground = true;
            events.onBackgroundEvent();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}
}
