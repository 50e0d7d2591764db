/*
 * Lifecycle event whose triggersFlush returns true only for the CRASH and END types, and false for
 * START or any other type passed in.
 */
package io.rollout.analytics.events;

public class ApplicationLifecycleEvent extends AnalyticsEvent {

    private static final long serialVersionUID = -5414266854637049535L;

    public ApplicationLifecycleEvent(AnalyticsEventType type) {
        super(type);
    }

    @Override
    public boolean triggersFlush() {
        if (getType().equals(AnalyticsEventType.CRASH)) {
            return true;
        }
        else if (getType().equals(AnalyticsEventType.END)) {
            return true;
        }
        return false;
    }
}
