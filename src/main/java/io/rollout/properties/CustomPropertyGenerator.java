/*
 * Supplies a property value on demand, once for each read of a property built with it.
 */
package io.rollout.properties;

public interface CustomPropertyGenerator<E> {
  E generateProperty();
}
