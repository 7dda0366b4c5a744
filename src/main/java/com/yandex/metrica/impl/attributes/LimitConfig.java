/*
 * Immutable holder of one integer limit, set once at construction.
 */
package com.yandex.metrica.impl.attributes;

public final class LimitConfig {

    private final int limit;

    public LimitConfig(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
