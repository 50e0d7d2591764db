package io.rollout.properties;

import io.rollout.context.Context;

/**
 * Answers property("name") for names that are neither custom nor device properties.
 */
public interface DynamicPropertyRule {
  /**
   * A null result, or an exception thrown here, makes the property undefined.
   */
  Object invoke(String propName, Context context);
}
