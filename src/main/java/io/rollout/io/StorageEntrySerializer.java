package io.rollout.io;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns an entry's value into the object that is stored, and back.
 */
public interface StorageEntrySerializer<T> {
    Object serialize(@Nonnull T value);

    /**
     * May return null, so read can give null even when something is stored.
     */
    @Nullable
    T deserialize(Object value);
}
