/*
 * Holds the two payload lists a report carries, set once in the constructor and read through the
 * getters; the lists are stored as passed, not copied.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * The payloads a report carries: small ones as plain strings, big ones keyed.
 */
public class PayloadSettings {
    @NonNull
    private final List<String> smallPayloads;
    @NonNull
    private final List<BigPayload> bigPayloads;

    public PayloadSettings(@NonNull List<String> smallPayloads, @NonNull List<BigPayload> bigPayloads) {
        this.smallPayloads = smallPayloads;
        this.bigPayloads = bigPayloads;
    }

    @NonNull
    public List<String> getSmallPayloads() {
        return smallPayloads;
    }

    @NonNull
    public List<BigPayload> getBigPayloads() {
        return bigPayloads;
    }
}
