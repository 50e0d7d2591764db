/*
 * Records the time of an uncaught crash in a file under a storage directory, and on the next
 * construction reports the timestamp left by the previous run. The constructor installs this
 * object as the default handler only when a different, non-Rox handler is already set. It then
 * creates the directory if needed, reads the timestamp file and deletes it. When a thread dies,
 * uncaughtException writes the current time to that same file and passes the throwable on to the
 * earlier handler.
 */
package io.rollout.analytics.crash;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Scanner;

public class RoxUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Sentinel that getLastCrashTimeStamp returns when no readable timestamp was found at
     * construction.
     */
    public static final long NO_CRASH = -999;

    private Thread.UncaughtExceptionHandler previousHandler;
    private String storagePath;
    private long lastCrashTime = NO_CRASH;

    public RoxUncaughtExceptionHandler(String aStoragePath) {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed only when one already exists and is not a Rox handler, so a Rox
        // handler never chains to another Rox handler.
        if (oldHandler != null && !(oldHandler instanceof RoxUncaughtExceptionHandler)) {
            previousHandler = oldHandler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        storagePath = aStoragePath;
        File storageDir = new File(storagePath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        try {
            Scanner scan = new Scanner(new FileReader(this.storagePath + "/lastCrashTimestamp"));
            if (scan.hasNextLong()) {
                this.lastCrashTime = scan.nextLong();
                scan.close();
                File crashTimestampFile = new File(storagePath + "/lastCrashTimestamp");
                // Deleting the file after reading it means the next start sees NO_CRASH unless
                // another crash writes a new file.
                crashTimestampFile.delete();
            } else {
                scan.close();
            }
        } catch (Exception e) {
            // No crash timestamp recorded
        }

    }

    public long getLastCrashTimeStamp() {
        return lastCrashTime;
    }

    public void uncaughtException(Thread t, Throwable e) {
        long timestamp = System.currentTimeMillis();
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        String crashTimeStampPath = storagePath + "/lastCrashTimestamp";

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(crashTimeStampPath));
            // The value is the crash time in epoch milliseconds, which the constructor reads back
            // with nextLong on the next run.
            writer.write(Long.toString(timestamp));
            writer.flush();
            writer.close();
        } catch (Exception e1) {
            // Writing the crash timestamp is best effort
        }

        previousHandler.uncaughtException(t, e);
    }
}
