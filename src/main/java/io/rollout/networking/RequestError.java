/*
 * Error value for a failed request, built from exactly one of a throwable, a response or a
 * message; the other two getters then return null.
 */
package io.rollout.networking;

public class RequestError {

    private Throwable throwable;
    private Response response;
    private String message;

    public RequestError(Throwable throwable) {
        this.throwable = throwable;
    }

    public RequestError(Response response) {
        this.response = response;
    }

    public RequestError(String message) {
        this.message = message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public Response getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }


}
