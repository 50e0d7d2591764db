package io.rollout.io;

/**
 * An entry that lives only as long as the process.
 */
public class InMemoryStorageEntry<T> implements StorageEntry<T> {
    private T value;

    @Override
    public T read() {
        return value;
    }

    @Override
    public void write(T value) {
        this.value = value;
    }

    @Override
    public void remove() {
        // Removing is the same as storing null; read then gives null.
        value = null;
    }
}
