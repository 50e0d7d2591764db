/*
 * Uploads one AnalyticsReport as a JSON POST and runs as an operation on AnalyticsReporting's
 * shared queue. The request is asynchronous, so a failure shows up either as an exception while
 * building or starting it or through the handler's onError. Either way the report is written back
 * to the archive, where restoreAndFlushCachedReports finds it on a later start.
 */
package io.rollout.analytics;

import io.rollout.io.ObjectsArchive;
import io.rollout.networking.RESTClient;
import io.rollout.networking.Request;
import io.rollout.networking.RequestBuilder;
import io.rollout.networking.RequestError;
import io.rollout.networking.Response;
import io.rollout.networking.URLInfo;

import org.json.JSONObject;

public class AnalyticsNetworkOperation implements Runnable {

    private URLInfo urlInfo;
    private AnalyticsReport report;
    private AnalyticsReportMapper mapper;
    private ObjectsArchive archive;

    public AnalyticsNetworkOperation(AnalyticsReport report, ObjectsArchive archive,
                                     URLInfo urlInfo, AnalyticsReportMapper mapper) {
        this.report = report;
        this.urlInfo = urlInfo;
        this.archive = archive;
        this.mapper = mapper;
    }

    /**
     * The name is the current time in milliseconds plus ".report", and
     * restoreAndFlushCachedReports scans for that suffix.
     */
    private void archiveReport() {
        archive.archiveObject(this.report, this.mapper,
                String.format("%d.report", System.currentTimeMillis())) ;
    }

    @Override
    public void run() {
        // The wire body is the session-grouped form from AnalyticsReport.toMap. The archived copy
        // uses the mapper's flat form instead.
        JSONObject dict = new JSONObject(report.toMap());

        RESTClient restClient = new RESTClient(urlInfo.getUrl());

        try {
            restClient.performAsyncRequest(new RequestBuilder()
                    .withMethod(Request.Method.POST)
                    .withHeader("Content-Type", "text/json")
                    .withPath(urlInfo.getPath())
                    .withBodyContent(dict.toString().getBytes("UTF-8"))
                    .build(), new Request.Handler() {

                // On success nothing is kept, and the report is dropped.
                @Override
                public void onResponse(Response r) {
                }

                @Override
                public void onError(RequestError requestError, Response r) {
                    archiveReport();
                }
            });

        } catch (Exception e) {
            archiveReport();
        }
    }
}
