/*
 * TimeProvider backed by the system wall clock, in milliseconds since the epoch.
 */
package com.yandex.metrica.impl.attributes;

public class Clock implements TimeProvider {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
