/*
 * Records application lifecycle analytics. Construction creates a crash handler that writes to a
 * file under the app's files directory, registers a lifecycle handler whose foreground and
 * background callbacks report START and END events, and then reports the opening events.
 * setInitialLifecycleEvents settles the previous run before the new START is recorded. A stored
 * crash timestamp becomes a CRASH event; otherwise a session left open is closed with an END
 * event.
 */
package io.rollout.analytics;

import android.app.Application;

import io.rollout.analytics.crash.RoxUncaughtExceptionHandler;
import io.rollout.analytics.events.AnalyticsEvent;
import io.rollout.analytics.events.AnalyticsEventType;
import io.rollout.analytics.events.ApplicationLifecycleEvent;
import io.rollout.android.client.ApplicationLifecycleHandler;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsController {

    private AnalyticsReporting reporting;
    private Application application;

    private RoxUncaughtExceptionHandler crashHandler;
    private DeviceProperties deviceProperties;

    private final ApplicationLifecycleHandler lifecycleHandler;

    public AnalyticsController(AnalyticsReporting reporting, DeviceProperties deviceProperties,
                               Application application) {
        this.reporting = reporting;
        this.deviceProperties = deviceProperties;
        this.application = application;

        // Must exist before setInitialLifecycleEvents runs at the end of the constructor, which
        // reads its last crash timestamp.
        this.crashHandler = new RoxUncaughtExceptionHandler(
                new File(application.getFilesDir(), "io.rollout.crash").getAbsolutePath());

        this.lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {
                AnalyticsController.this.reporting.reportEvent(new ApplicationLifecycleEvent(AnalyticsEventType.START));
            }

            @Override
            public void onBackgroundEvent() {
                AnalyticsController.this.reporting.reportEvent(new ApplicationLifecycleEvent(AnalyticsEventType.END));
            }
        });

        // The same handler is registered for both activity and component callbacks.
        this.application.registerActivityLifecycleCallbacks(lifecycleHandler);
        this.application.registerComponentCallbacks(lifecycleHandler);

        setInitialLifecycleEvents();
    }

    public void setInitialLifecycleEvents() {
        List<AnalyticsEvent> events = new ArrayList<>();

        events.add(new ApplicationLifecycleEvent(AnalyticsEventType.START));

        // A value other than NO_CRASH is the time of the previous run's crash, so that run ended
        // by crashing rather than by going to the background.
        long lastCrashTimeStamp = this.crashHandler.getLastCrashTimeStamp();
        if(lastCrashTimeStamp != RoxUncaughtExceptionHandler.NO_CRASH) {
            AnalyticsEvent crashEvent = new ApplicationLifecycleEvent(AnalyticsEventType.CRASH);
            crashEvent.setTimestamp(lastCrashTimeStamp);
            // Index 0 puts the crash ahead of the new session, giving [CRASH(lastCrashTimeStamp),
            // START].
            events.add(0, crashEvent);
        } else {
            // The last event comes from the in-progress report restored by AnalyticsReporting.
            // UNKNOWN means it is empty and END means the session is already closed; any other
            // type gets a synthetic END stamped with that event's time.
            if (
                    !reporting.lastEventType().equals(AnalyticsEventType.UNKNOWN) &&
                    !reporting.lastEventType().equals(AnalyticsEventType.END)) {
                AnalyticsEvent endEvent = new ApplicationLifecycleEvent(AnalyticsEventType.END);
                endEvent.setTimestamp(reporting.lastEventTimestamp());
                events.add(0, endEvent);
            }
        }

        reporting.reportEventsFromList(events);
    }
}
