package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Delivers events on the posting thread to the listeners of their class. The latest event of each
 * class is kept and handed to a subscriber that registers later.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final Map<Class<?>, Map<Object, EventListener<?>>> listeners =
            new HashMap<Class<?>, Map<Object, EventListener<?>>>();
    private final Map<Class<?>, Object> latestEvents = new HashMap<Class<?>, Object>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    // One listener per subscriber and class: subscribing again replaces it.
    public synchronized <T> void subscribe(@NonNull Object subscriber,
                                           @NonNull Class<T> eventClass,
                                           @NonNull EventListener<T> listener) {
        Map<Object, EventListener<?>> classListeners = listeners.get(eventClass);
        if (classListeners == null) {
            classListeners = new IdentityHashMap<Object, EventListener<?>>();
            listeners.put(eventClass, classListeners);
        }
        classListeners.put(subscriber, listener);
        Object latest = latestEvents.get(eventClass);
        if (latest != null) {
            listener.onEvent(eventClass.cast(latest));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void post(@NonNull Object event) {
        latestEvents.put(event.getClass(), event);
        Map<Object, EventListener<?>> classListeners = listeners.get(event.getClass());
        if (classListeners != null) {
            for (EventListener<?> listener : new ArrayList<EventListener<?>>(classListeners.values())) {
                ((EventListener<Object>) listener).onEvent(event);
            }
        }
    }
}
