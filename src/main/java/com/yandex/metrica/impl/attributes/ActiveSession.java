package com.yandex.metrica.impl.attributes;

/**
 * The session events are stored under now, and the number its next event gets.
 */
public class ActiveSession {
    private final long id;
    private long lastEventTime;
    private int eventCount;

    ActiveSession(long id, long startTime) {
        this.id = id;
        this.lastEventTime = startTime;
    }

    public long getId() {
        return id;
    }

    long getLastEventTime() {
        return lastEventTime;
    }

    int nextEventNumber(long time) {
        lastEventTime = time;
        return eventCount++;
    }
}
