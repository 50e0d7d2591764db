package io.rollout.reporting;

/**
 * Receives measurements taken by the networking layer, such as a request's latency.
 */
public interface DeviceAnalytics {
  /**
   * Every part is passed as text, including the value when it is a number such as a latency.
   */
  void reportAnalytic(String event, String category, String label, String value);
}
