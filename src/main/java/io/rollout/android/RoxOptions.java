package io.rollout.android;

import io.rollout.logging.RoxLogger;

import java.util.logging.Level;

/**
 * Class that can be used to initialize the Rox SDK with various options
 */

public class RoxOptions {

    /**
     * Set the rollout verbosity level of the logger
     */
    public enum VerboseLevel {
        VERBOSE_LEVEL_SILENT,
        VERBOSE_LEVEL_DEBUG
    }
    private VerboseLevel verboseLevel;
    private final SyncCompletionHandler syncCompletionHandler;

    public VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }

    public SyncCompletionHandler getSyncCompletionHandler() {
        return syncCompletionHandler;
    }

    public void setVerboseLevel(VerboseLevel verboseLevel) {
        this.verboseLevel = verboseLevel;
        // Any level other than debug, null included, drops logging to severe only, so silent still
        // lets severe messages through.
        if (getVerboseLevel() == VerboseLevel.VERBOSE_LEVEL_DEBUG) {
            // This changes the shared RoxLogger level, so the last call to this method wins for
            // the whole process, not just this instance.
            RoxLogger.getLogger().setLevel(Level.ALL);
        } else {
            RoxLogger.getLogger().setLevel(Level.SEVERE);
        }
    }

    /**
     * Instantiates an instance of {@link RoxOptions} with the given parameters
     *
     * @param verboseLevel The requested rollout verbosity level
     * @param syncCompletionHandler The handler to be notified on the sync results
     */
    private RoxOptions(VerboseLevel verboseLevel, SyncCompletionHandler syncCompletionHandler) {
        // The handler is stored before the level is applied, and setVerboseLevel is the only place
        // the logger level is changed here.
        this.syncCompletionHandler = syncCompletionHandler;
        // Routing through the setter means a null level from the builder ends up as severe-only
        // logging.
        setVerboseLevel(verboseLevel);
    }


    /**
     * The Rox Options builder
     */
    public static class Builder {
        private VerboseLevel verboseLevel;
        private SyncCompletionHandler syncCompletionHandler;

        /**
         * Initialize a {@link Builder} instance
         */
        public Builder() { }

        /**
         * Sets the rollout verbosity level
         *
         * @param verboseLevel The requested rollout verbosity level
         */
        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel =verboseLevel;
            return this;
        }

        /**
         * Sets the rollout Sync Completion Handler
         *
         * @param syncCompletionHandler The requested sync completion handler to be notified on the sync results and reason of failure
         */
        public Builder withSyncCompletionHandler(SyncCompletionHandler syncCompletionHandler) {
            this.syncCompletionHandler =syncCompletionHandler;
            return this;
        }

        /**
         * Creates a new Rox Options instance
         *
         * @return A Rox Options instance that can be used to initialize Rox SDK
         */
        public RoxOptions build() {
            // Fields left unset stay null, so a bare build() gives no handler and severe-only
            // logging.
            return new RoxOptions(
                    this.verboseLevel,
                    this.syncCompletionHandler
            );
        }
    }

}
