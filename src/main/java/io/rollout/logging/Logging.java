/*
 * Keeps one process-wide Logger in a static field that getLogger returns and setLogger replaces.
 * The default forwards debug, warn and error to RoxLogger at FINE, WARNING and SEVERE.
 */
package io.rollout.logging;

import java.util.logging.Level;

/**
 * Holds the logger the SDK writes to. Until one is set, messages go to {@link RoxLogger}.
 */
public class Logging {

    private static Logger logger = new Logger() {
        // RoxLogger.getLogger is called again for each message rather than kept.
        public void debug(String message) { RoxLogger.getLogger().fine(message); }
        public void debug(String message, Throwable e) { RoxLogger.getLogger().log(Level.FINE, message, e); }
        public void warn(String message) { RoxLogger.getLogger().warning(message); }
        public void warn(String message, Throwable e) { RoxLogger.getLogger().log(Level.WARNING, message, e); }
        public void error(String message) { RoxLogger.getLogger().severe(message); }
        public void error(String message, Throwable e) { RoxLogger.getLogger().log(Level.SEVERE, message, e); }
    };

    public static Logger getLogger() {
        return logger;
    }

    /**
     * The new logger is stored as given and seen by all later getLogger calls.
     */
    public static void setLogger(Logger logger) {
        Logging.logger = logger;
    }
}
