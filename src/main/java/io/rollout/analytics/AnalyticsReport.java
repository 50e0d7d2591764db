/*
 * Holds a batch of analytics events with the experiment ids active for them and builds the upload
 * payload. Events are sorted when the report is constructed and again before grouping. toMap
 * splits the sorted events into sessions, each ending at an event whose triggersFlush is true, and
 * adds the device identity fields. deviceProperties is transient, so reports rebuilt from the
 * archive get it from AnalyticsReportMapper.
 */
package io.rollout.analytics;

import io.rollout.analytics.events.AnalyticsEvent;
import io.rollout.reporting.DeviceProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsReport implements Serializable {

    private static final long serialVersionUID = -4621413553969908145L;

    protected List<String> experimentIds;
    protected List<AnalyticsEvent> events;

    protected transient DeviceProperties deviceProperties;

    public AnalyticsReport(DeviceProperties deviceProperties, List<AnalyticsEvent> events, List<String> experimentIds) {
        this.deviceProperties = deviceProperties;
        this.events = events;
        // This sorts the caller's list in place, because events refers to the same list.
        Collections.sort(this.events);

        this.experimentIds = experimentIds;

        // A null list becomes an empty list, so getExperimentIds and the session maps always carry
        // a list.
        if (this.experimentIds == null) {
            this.experimentIds = new ArrayList<String>();
        }
    }

    public List<AnalyticsEvent> getEvents() {
        return events;
    }

    public List<String> getExperimentIds() {
        return this.experimentIds;
    }


    private List<List<Map>> groupEventsIntoSessions(List<AnalyticsEvent> list) {
        List<List<Map>> output = new ArrayList<>();
        List<Map> currentArray = new ArrayList<>();

        Collections.sort(this.events);

        // A group is closed only by a flush-triggering event. With sorted events a, b, c where
        // only b triggers, the output is [[a, b]] and c is not returned.
        for (AnalyticsEvent event : this.events) {
            currentArray.add(event.toMap());

            if (event.triggersFlush()) {
                output.add(currentArray);
                currentArray = new ArrayList<>();
            }
        }

        return output;
    }

    public Map<String, Object> toMap() {

        List<List<Map>> grouped = this.groupEventsIntoSessions(this.events);

        List<Map<String, Object>> sessionsMap = new ArrayList<>();

        for (List<Map> sessionEvents : grouped) {
            Map<String, Object> session = new HashMap<>();
            // Every session carries the same experiment list, the one held by the whole report.
            session.put("experiments", this.getExperimentIds());
            session.put("events", sessionEvents);

            sessionsMap.add(session);
        }



        Map<String, Object> result = new HashMap<>();
        result.put("roxBuild", deviceProperties.getLibVersion());
        result.put("appId", deviceProperties.getRolloutKey());
        result.put("appVersion", deviceProperties.getVersionCode());

        result.put("distinctId", this.deviceProperties.getDistinctId());
        result.put("sessions", sessionsMap);

        return result;

    }


}
