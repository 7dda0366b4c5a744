/*
 * Result of an install referrer lookup: the referrer string, which may be null, and the click and
 * install-begin times as the service gives them, in seconds.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

public class ReferrerInfo {

    @Nullable
    public final String referrer;

    public final long referrerClickTimestampSeconds;

    public final long installBeginTimestampSeconds;

    public ReferrerInfo(@Nullable String referrer, long referrerClickTimestampSeconds,
                        long installBeginTimestampSeconds) {
        this.referrer = referrer;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }
}
