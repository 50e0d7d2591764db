/*
 * Collects events into an in-progress report that a timer archives under "report", so it survives
 * a restart. When an event's triggersFlush is true, the accumulated events are snapshotted into an
 * AnalyticsReport and queued for upload, and a fresh report is started. Each reportEvent and
 * reportEventsFromList call does its work on a new thread. The shared semaphore makes the
 * snapshot, swap and enqueue steps run one at a time; flush releases the permit taken before the
 * swap. Construction also resubmits reports left over from failed uploads.
 */
package io.rollout.analytics;

import io.rollout.analytics.events.AnalyticsEvent;
import io.rollout.analytics.events.AnalyticsEventType;
import io.rollout.concurrent.OperationQueue;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class AnalyticsReporting {

    private AnalyticsMutableReport mutableReport;

    private List<String> experimentIds;
    private DeviceProperties deviceProperties;
    /**
     * In milliseconds. The timer starts immediately (delay 0) and then runs every 10 seconds.
     */
    private long archiveIntervalMs = 10000;
    private Timer timer;
    private AnalyticsReport pendingReport;
    /**
     * Static, so every instance shares one permit and one upload queue.
     */
    static Semaphore flushSemaphore = new Semaphore(1);
    static OperationQueue operationQueue = new OperationQueue();

    private URLInfo urlInfo;
    private ObjectsArchive archive;
    private AnalyticsReportMapper mapper;

    public AnalyticsReporting(ObjectsArchive archive, DeviceProperties deviceProperties, URLInfo urlInfo) {

        this.deviceProperties = deviceProperties;
        this.archive = archive;
        this.mapper = new AnalyticsReportMapper(deviceProperties);

        AnalyticsReport restoredReport = this.archive.unarchiveObject(mapper, "report");

        this.urlInfo = urlInfo;

        if (restoredReport == null) {
            this.mutableReport = new AnalyticsMutableReport(this.deviceProperties);

        } else {
            // Events restored from the saved in-progress report carry on in the new report.
            this.mutableReport =
                    new AnalyticsMutableReport(deviceProperties, restoredReport.getEvents(),
                            restoredReport.getExperimentIds());
        }

        if (!isReportingDisabled()) {
            this.timer = new Timer();
            this.timer
                    .scheduleAtFixedRate(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // An empty report is never written.
                                    if (mutableReport.events.size() > 0) {
                                        archive.archiveObject(mutableReport, mapper, "report");
                                    }
                                }
                            }, 0, this.archiveIntervalMs);
        }

        restoreAndFlushCachedReports();
    }

    private boolean isReportingDisabled() {
        return false;
    }

    /**
     * Reads the last event in list order, or UNKNOWN when the report is empty; AnalyticsController
     * uses this to decide whether to close the previous session.
     */
    public AnalyticsEventType lastEventType() {
        if (this.mutableReport.events.size() > 0) {
            return this.mutableReport.events.get(this.mutableReport.events.size() - 1).getType();
        }
        return AnalyticsEventType.UNKNOWN;
    }

    /**
     * Returns 0 when there are no events.
     */
    public long lastEventTimestamp() {
        if (this.mutableReport.events.size() > 0) {
            return this.mutableReport.events.get(this.mutableReport.events.size() - 1).getTimestamp();
        }
        return 0;
    }

    public void restoreAndFlushCachedReports() {
        // archivedFile("") is used as the archive directory. Each ".report" file written after a
        // failed upload is reloaded, queued again and deleted; if the resend fails too, a new
        // timestamped file is written.
        File dir = this.archive.archivedFile("");

        for (File file : dir.listFiles()) {
            if (file.getName().contains(".report")) {
                AnalyticsReport deserialized = this.archive.unarchiveObject(mapper, file.getName());

                AnalyticsMutableReport cachedReport = new AnalyticsMutableReport(this.deviceProperties);
                cachedReport.setExperimentsFromList(deserialized.getExperimentIds());
                cachedReport.addEventsFromList(deserialized.getEvents());
                AnalyticsReporting.operationQueue.addOperation(new AnalyticsNetworkOperation(cachedReport, this.archive, this.urlInfo, this.mapper));

                file.delete();

            }
        }
    }

    public void reportEventsFromList(final List<AnalyticsEvent> events) {
        if (this.isReportingDisabled()) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {

                try {
                    boolean triggersFlush = false;
                    int idx = 0;
                    // Events are added in order up to and including the first flush trigger. For
                    // [END, START] with END triggering, END is added and flushed, and idx 0 then
                    // gives subList(1, 2) = [START], which is reported by a recursive call on
                    // another thread.
                    for (AnalyticsEvent event : events) {
                        mutableReport.addEvent(event);
                        if (event.triggersFlush()) {
                            triggersFlush = true;
                            idx = events.indexOf(event);
                            break;
                        }
                    }

                    if (triggersFlush) {


                        flushSemaphore.acquire();

                        // Snapshots the in-progress events for upload, then replaces the
                        // in-progress report so later events go into a new one that keeps the
                        // current experiment ids.
                        pendingReport =
                                new AnalyticsReport(deviceProperties, mutableReport.getEvents(),
                                        mutableReport.getExperimentIds());
                        mutableReport = new AnalyticsMutableReport(deviceProperties);
                        mutableReport.setExperimentsFromList(experimentIds);

                        flush();
                        // Runs after flush has released the permit, so the remaining events can
                        // take it again.
                        reportEventsFromList(events.subList(idx + 1, events.size()));
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void reportEvent(final AnalyticsEvent event) {

        if (this.isReportingDisabled()) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {

                try {

                    mutableReport.addEvent(event);

                    if (event.triggersFlush()) {

                        flushSemaphore.acquire();

                        // Same snapshot-and-swap as in reportEventsFromList, but for a single
                        // event.
                        pendingReport =
                                new AnalyticsReport(deviceProperties, mutableReport.getEvents(),
                                        mutableReport.getExperimentIds());
                        mutableReport = new AnalyticsMutableReport(deviceProperties);
                        mutableReport.setExperimentsFromList(experimentIds);

                        flush();
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void flush() {
        if (this.isReportingDisabled()) {
            return;
        }

        // The saved in-progress report is in pendingReport now, so a restart must not send it again.
        archive.removeArchivedObject("report");
        AnalyticsReporting.operationQueue.addOperation(
                new AnalyticsNetworkOperation(pendingReport, this.archive, this.urlInfo, this.mapper));

        // Releases the permit the flushing thread acquired and lets the next waiting flush go
        // ahead.
        flushSemaphore.release();
    }

    public void setExperimentsFromList(List<String> experimentIds) {
        // Null becomes an empty list. The ids apply to the current report and are copied into each
        // fresh report after a flush.
        if (experimentIds == null) {
            experimentIds = new ArrayList<>();
        }

        this.experimentIds = experimentIds;
        this.mutableReport.setExperimentsFromList(this.experimentIds);
    }
}
