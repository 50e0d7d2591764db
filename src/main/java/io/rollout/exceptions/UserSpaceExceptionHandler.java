package io.rollout.exceptions;

/**
 * Receives the exceptions thrown by the app's own callbacks: property generators, handlers and the
 * dynamic property rule.
 */
public interface UserSpaceExceptionHandler {
    /**
     * The exception comes from the app's own code, not the SDK's.
     */
    void handleUserSpaceException(Exception exception);
}
