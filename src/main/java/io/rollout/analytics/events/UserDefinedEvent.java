/*
 * Event of type USER_DEFINED that carries a caller-supplied name. toMap adds the name under "name"
 * next to the base timestamp and type entries, and toString puts the name in front of the base
 * description.
 */
package io.rollout.analytics.events;

import java.util.HashMap;
import java.util.Map;

public class UserDefinedEvent extends AnalyticsEvent {

    private static final long serialVersionUID = -7053377847463072947L;

    private String eventName;

    public String getEventName() {
        return eventName;
    }

    public UserDefinedEvent(String eventName) {
        super(AnalyticsEventType.USER_DEFINED);
        this.eventName = eventName;
    }

    @Override
    public Map<String, Object> toMap() {
        // The cast relies on the base toMap returning a HashMap; it would throw if that method
        // returned another Map type.
        Map<String, Object> map = (HashMap<String, Object>) super.toMap();
        map.put("name", eventName);

        return map;
    }

    @Override
    public String toString() {
        return "UserDefinedEvent{" +
                "eventName='" + eventName + '\'' +
                "} " + super.toString();
    }
}
