/*
 * Keeps one process-wide publish/subscribe hub that delivers events to listeners registered under
 * a topic string. Listeners are grouped per topic in a concurrent map of copy-on-write sets, so
 * registration and publishing can run on different threads. getInstance returns the same object
 * for every type argument through an unchecked cast, so publishers and listeners on one topic have
 * to agree on the data type they pass.
 */
package io.rollout.events;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class Pubsub<T> {

    public interface Listener<T> {
        void onEventReceived(String event, T data);
    }

    private Map<String, Set<Listener<T>>> listenersByEvent;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile Pubsub<?> instance;

    @SuppressWarnings("unchecked")
    public static <T> Pubsub<T> getInstance() {
        if (instance == null) {
            synchronized (Pubsub.class) {
                if (instance == null) {
                    instance = new Pubsub<>();
                }
            }
        }
        return (Pubsub<T>) instance;
    }

    private Pubsub() {
        listenersByEvent = new ConcurrentHashMap<>();
    }
    public void addListener(String event, Listener<T> listener) {
        addListenerToTopic(event, listener);
    }

    private void addListenerToTopic(String topic, Listener<T> listener) {
        Set<Listener<T>> listeners = listenersByEvent.get(topic);
        if (listeners == null) {
            // The set is created under the lock and the map is rechecked, so two threads adding
            // the first listener for a topic cannot each install a set and lose one listener.
            synchronized (this) {
                if ((listeners = listenersByEvent.get(topic)) == null) {
                    listeners = new CopyOnWriteArraySet<>();
                    listenersByEvent.put(topic, listeners);
                }
            }
        }
        // A listener already in the set is not added twice, so it is notified once per publish.
        listeners.add(listener);
    }

    public void removeListener(String event, Listener<T> listener) {
        removeListenerFromTopic(event, listener);
    }

    private void removeListenerFromTopic(String topic, Listener<T> listener) {
        Set<Listener<T>> listeners = listenersByEvent.get(topic);
        if(listeners != null)
            listeners.remove(listener);
    }

    public void publish(String topic, T data) {
        Set<Listener<T>> listeners = listenersByEvent.get(topic);
        if(listeners == null || listeners.size() < 0)
            return;
        // Iterates a snapshot of the copy-on-write set, so listeners added or removed during
        // delivery do not affect this round.
        for (Listener<T> listener : listeners) {
            listener.onEventReceived(topic, data);
        }
    }
}
