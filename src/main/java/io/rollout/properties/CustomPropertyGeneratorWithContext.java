package io.rollout.properties;

import io.rollout.context.Context;

/**
 * Supplies a property value from the context of the evaluation that reads it.
 */
public interface CustomPropertyGeneratorWithContext<E> {
  /**
   * Called with the context of each evaluation, so the value it returns may differ from one read
   * to the next.
   */
  E generateProperty(Context context);
}
