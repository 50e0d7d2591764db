package io.rollout.android;

import android.app.Application;

import io.rollout.stubs.ConfigurationServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves configuration documents from the stand-in server and waits for the SDK's background work.
 */
final class RoxTestSupport {

    private RoxTestSupport() {}

    /** Robolectric's device has no ANDROID_ID, so the distinct id is null. */
    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** A configuration document: one experiment per flag, given as name and condition pairs. */
    static String document(String remoteVariables, String targetGroups, String... flagConditions) {
        StringBuilder experiments = new StringBuilder();
        for (int i = 0; i < flagConditions.length; i += 2) {
            experiments.append(i == 0 ? "" : ",").append(String.format(
                    "{\"_id\":\"e%d\",\"name\":\"experiment %d\",\"seed\":\"seed%d\",\"archived\":false,"
                            + "\"deploymentConfiguration\":{\"condition\":%s},\"featureFlags\":[{\"name\":\"%s\",\"value\":true}]}",
                    i, i, i, ConfigurationServer.quote(flagConditions[i + 1]), flagConditions[i]));
        }
        return String.format("{\"experiments\":[%s],\"targetGroups\":[%s],\"remoteVariables\":[%s]}",
                experiments, targetGroups, remoteVariables);
    }

    static Path write(Path file, String document) throws IOException {
        return Files.write(file, document.getBytes(StandardCharsets.UTF_8));
    }

    static ConfigurationServer serve(String document) throws IOException {
        return new ConfigurationServer(write(Files.createTempFile("rox", ".json"), document), 0);
    }

    /** Waits up to five seconds for the condition to hold. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
