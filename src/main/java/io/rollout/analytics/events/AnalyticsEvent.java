/*
 * Base analytics event that holds a type and its creation time in epoch milliseconds, and is
 * serializable and ordered by that time. toMap produces the "timestamp" and "type" entries that
 * subclasses build on. compareTo delegates to the comparator that timestampComparator returns, so
 * sorting events puts the oldest first.
 */
package io.rollout.analytics.events;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent implements Serializable, Comparable {

    private static final long serialVersionUID = -4380562128197222802L;
    /**
     * This field is never assigned here, so the base class reports false unless a subclass
     * overrides triggersFlush().
     */
    private boolean triggersFlush;
    private long timestamp;
    private AnalyticsEventType type;

    public AnalyticsEvent(AnalyticsEventType type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public static Comparator<AnalyticsEvent> timestampComparator() {
        return new Comparator() {
            public int compareByTimestamp(AnalyticsEvent o1, AnalyticsEvent o2) {
                // Explicit comparisons avoid the overflow that casting a long difference to int
                // could cause; for example, times 5 and 9 give -1, and equal times give 0.
                if (o1.getTimestamp() < o2.getTimestamp()) return -1;
                if (o1.getTimestamp() > o2.getTimestamp()) return 1;
                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByTimestamp((AnalyticsEvent) o1, (AnalyticsEvent) o2);
            }

        };
    }

    public boolean triggersFlush() {
        return triggersFlush;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AnalyticsEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "triggersFlush=" + triggersFlush +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("timestamp", timestamp);
        // The type is stored by its label rather than its constant name, so UNKNOWN becomes
        // "UNKNOWN_EVENT".
        map.put("type", type.toString());

        return map;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not an AnalyticsEvent.
        return timestampComparator().compare(this, (AnalyticsEvent) o);
    }
}
