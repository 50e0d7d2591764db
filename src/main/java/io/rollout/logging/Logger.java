package io.rollout.logging;

/**
 * The SDK's logger; an app may hand in its own through the options.
 */
public interface Logger {
    /**
     * The default logger sends debug messages at FINE; see Logging.
     */
    void debug(String message);

    void debug(String message, Throwable e);

    void warn(String message);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
