/*
 * Gives shared access to the java.util.logging logger named io.rollout.logger.
 */
package io.rollout.logging;

import java.util.logging.Logger;

public class RoxLogger {

  private static Logger logger;

  public static Logger getLogger() {
    // Fetched lazily on first call and then reused from the static field.
    if (logger == null) {
      logger = Logger.getLogger("io.rollout.logger");
    }
    return logger;
  }
}
