/*
 * Wraps an existing RoxVariant, copying its default value and options, and forwards
 * isExperimenting, unfreeze and peek to it.
 */
package io.rollout.flags;

public final class RoxFlagInternal extends RoxVariant {
  private RoxVariant delegate;

  public RoxFlagInternal(RoxVariant roxFlag) {
    // A null roxFlag throws here, before the delegate is stored.
    super(roxFlag.defaultValue, roxFlag.options);
    this.delegate = roxFlag;
  }

  @Override
  public final boolean isExperimenting() {
    return delegate.isExperimenting();
  }

  @Override
  public final void unfreeze() {
    delegate.unfreeze();
  }

  @Override
  public final String peek() {
    return delegate.peek();
  }
}
