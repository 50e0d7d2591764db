/*
 * Lists the analytics event kinds, each carrying a label that toString returns; only UNKNOWN's
 * label, "UNKNOWN_EVENT", differs from its constant name.
 */
package io.rollout.analytics.events;

import java.io.Serializable;

public enum AnalyticsEventType implements Serializable {

    START("START"),
    END("END"),
    CRASH("CRASH"),
    UNKNOWN("UNKNOWN_EVENT"),
    USER_DEFINED("USER_DEFINED");

    private final String label;

    private AnalyticsEventType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
