/*
 * Converts AnalyticsReport to and from the flat map that ObjectsArchive stores. The map holds the
 * experiment list and, for each event, its timestamp and type name. fromMap rebuilds plain
 * AnalyticsEvent objects and attaches the DeviceProperties given to the constructor, since the
 * stored map does not include them.
 */
package io.rollout.analytics;

import io.rollout.analytics.events.AnalyticsEvent;
import io.rollout.analytics.events.AnalyticsEventType;
import io.rollout.io.ObjectsArchive;
import io.rollout.reporting.DeviceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsReportMapper implements ObjectsArchive.ObjectMapper<AnalyticsReport> {

    private DeviceProperties deviceProperties;

    public AnalyticsReportMapper(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    @Override
    public Map<String, Object> toMap(AnalyticsReport analyticsReport) {
        Map<String, Object> result = new HashMap<>();
        result.put("experiments", analyticsReport.getExperimentIds());

        List<Map<String, Object>> listEvents = new ArrayList<>();

        for (AnalyticsEvent event: analyticsReport.events) {
            Map<String, Object> e = new HashMap<>();
            e.put("timestamp", event.getTimestamp());
            // Stored with toString and read back with valueOf, so a round trip depends on toString
            // giving the constant name.
            e.put("type", event.getType().toString());
            listEvents.add(e);
        }

        result.put("events", listEvents);

        return result;
    }

    @Override
    public AnalyticsReport fromMap(Map<String, Object> map) {

        // May be null, and AnalyticsReport then substitutes an empty list.
        List<String> experiments = (List<String>) map.get("experiments");

        List<AnalyticsEvent> events = new ArrayList<>();

        for (Map<String, Object> objectMap : (List<Map<String, Object>>) map.get("events")) {
            AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.valueOf((String) objectMap.get("type")));
            // The archive has to return the timestamp as a Long for this cast to succeed.
            event.setTimestamp((Long) objectMap.get("timestamp"));
            events.add(event);
        }

        return new AnalyticsReport(deviceProperties, events, experiments);
    }
}
