/*
 * Logs an error and posts it as a JSON payload to a remote error-notification service. Each report
 * builds one payload holding the API key, a notifier block with the library version, and a single
 * event. That event carries exception details, the user id, message metadata and the release
 * stage. Failures while building or sending are caught and logged rather than passed to the
 * caller.
 */
package io.rollout.reporting;

import io.rollout.client.Core;
import io.rollout.logging.RoxLogger;
import io.rollout.networking.RESTClient;
import io.rollout.networking.Request;
import io.rollout.networking.RequestBuilder;
import io.rollout.networking.Response;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
  private final DeviceProperties deviceProperties;

  public ErrorReporter(DeviceProperties deviceProperties) {
    this.deviceProperties = deviceProperties;
  }

  /**
   * Without an exception, the message doubles as error class and event message, and the stack
   * trace is empty.
   */
  public void report(String message) {
    RoxLogger.getLogger().severe(message);
    JSONObject payload = null;
    try {
      payload = buildPayload(message, null);
    } catch (JSONException e) {
      RoxLogger.getLogger().severe("failed to create json payload of the error");
      RoxLogger.getLogger().severe(e.toString());
    }
    send(payload);
  }

  /**
   * The exception must be non-null, because its toString is logged before the payload is built.
   */
  public void report(String message, Exception exception) {
    RoxLogger.getLogger().severe(message);
    RoxLogger.getLogger().severe(exception.toString());
    JSONObject payload = null;
    try {
      payload = buildPayload(message, exception);
    } catch (JSONException e) {
      RoxLogger.getLogger().severe("failed to create json payload of the error");
      RoxLogger.getLogger().severe(e.toString());
    }
    send(payload);
  }

  /**
   * The report is sent before throwing, and the caller receives a RuntimeException wrapping the
   * original exception.
   */
  public void reportAndThrow(String message, Exception exception) {
    report(message, exception);
    throw new RuntimeException(exception);
  }

  /**
   * A null payload left by a failed build throws inside the try and ends in the same failure log
   * as a network error. On success the response text is logged at info level.
   */
  private void send(JSONObject payload) {
    try {

      Request request = new RequestBuilder().withMethod(Request.Method.POST).withPath("").withBodyContent(payload.toString().getBytes()).build();
      RESTClient client = new RESTClient(new URL("https://notify.bugsnag.com"));
      final Response response = client.performRequest(request);
      RoxLogger.getLogger().info(response.getString());
    } catch (Exception e) {
      RoxLogger.getLogger().severe("Failed to send error " + e.toString());
    }
  }

  /**
   * Produces apiKey, notifier and an events array holding one event with payloadVersion,
   * exceptions, user, metaData and app.
   */
  private JSONObject buildPayload(String message, Exception exception) {
    JSONObject payload = new JSONObject();
    addApiKey(payload);
    addNotifier(payload);
    addEvents(message, exception, payload);
    return payload;
  }

  private void addMetaData(String message, JSONObject event) {
    JSONObject metaData = new JSONObject();
    JSONObject data = new JSONObject();
    data.put("message", message);
    metaData.put("data", data);
    event.put("metaData", metaData);
  }

  private void addApiKey(JSONObject payload) {
    payload.put("apiKey", "YOUR_BUGSNAG_API_KEY");
  }

  private void addEvents(String message, Exception exception, JSONObject payload) {
    JSONArray events = new JSONArray();
    addEvent(message, exception, events);
    payload.put("events", events);
  }

  /**
   * The errorClass parameter receives the report message, which also goes into
   * metaData.data.message; the user id is the rollout key.
   */
  private void addEvent(String errorClass, Exception exception, JSONArray events) {
    JSONObject event = createEventBase();
    addExceptions(errorClass, exception, event);
    addUser("id", deviceProperties.getRolloutKey(), event);
    addMetaData(errorClass, event);
    addApp(event);
    events.put(event);
  }


  private JSONObject createEventBase() {
    JSONObject event = new JSONObject();
    event.put("payloadVersion", "2");
    return event;
  }

  private void addNotifier(JSONObject payload) {
    JSONObject notifier = new JSONObject();
    notifier.put("name", "Rollout Android SDK");
    notifier.put("version", deviceProperties.getLibVersion());
    payload.put("notifier", notifier);
  }

  private void addUser(String key, String value, JSONObject payload) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(key, value);
    payload.put("user", jsonObject);
  }

  private void addExceptions(String errorClass, Exception exception, JSONObject payload) {
    JSONArray exceptions = new JSONArray();
    JSONObject jsonObject = new JSONObject();
    // Without an exception, the message fills both errorClass and message. With one, the
    // exception's class name and message are used.
    if (exception == null) {
      jsonObject.put("errorClass", errorClass);
      jsonObject.put("message", errorClass);
      JSONArray stackTrace = new JSONArray();
      jsonObject.put("stacktrace", stackTrace);
    } else {
      
      jsonObject.put("errorClass", exception.getClass().getName());
      jsonObject.put("message", exception.getMessage());
      JSONArray stackTrace = new JSONArray();
      StackTraceElement[] elements = exception.getStackTrace();
      for (int i = 0; i < elements.length; i++) {
        JSONObject jsonElement = new JSONObject();
        jsonElement.put("file", elements[i].getFileName());
        jsonElement.put("lineNumber", elements[i].getLineNumber());
        jsonElement.put("method", elements[i].getMethodName() + " - " + elements[i].getClassName());
        stackTrace.put(jsonElement);
      }
      jsonObject.put("stacktrace", stackTrace);
    }
    exceptions.put(jsonObject);
    payload.put("exceptions", exceptions);
  }

  private void addApp(JSONObject event) {
    JSONObject app = new JSONObject();
    // The release stage is the text form of the core environment value.
    app.put("releaseStage", Core.getEnvironment().toString());
    event.put("app", app);
  }

}
