/*
 * Fans an uncaught exception out to an event post and to the registered listeners, then passes it
 * on to the handler given at construction, when that handler is not null.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.attributes.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

class UncaughtExceptionDispatcher
        implements Thread.UncaughtExceptionHandler {
    /**
     * A copy-on-write list lets listeners be added or removed while an exception is being
     * dispatched without disturbing the loop.
     */
    private final CopyOnWriteArrayList<ExceptionListener> listeners = new CopyOnWriteArrayList<ExceptionListener>();
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtExceptionDispatcher(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The finally block makes sure the earlier handler still runs if the post or a listener
        // throws.
        try {
            EventBus.getInstance().post(new UncaughtExceptionEvent());
            for (ExceptionListener listener : listeners) {
                listener.onException(e);
            }
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    public void addListener(ExceptionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExceptionListener listener) {
        listeners.remove(listener);
    }
}
