package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Cuts values longer than maxSize down to their first maxSize bytes, in a new array. A value that
 * fits is returned as the same array, so callers can tell by reference whether it was cut.
 */
public class BytesTrimmer implements ValueConverter<byte[]> {

    private final int maxSize;

    @NonNull
    private final String description;

    public BytesTrimmer(int maxSize, @NonNull String description) {
        this.maxSize = maxSize;
        this.description = description;
    }

    @Override
    public byte[] convert(byte[] value) {
        if (value == null || value.length <= maxSize) {
            return value;
        }
        if (Logger.getInstance().isEnabled()) {
            Logger.getInstance().info(description + " of " + value.length + " bytes is trimmed to " + maxSize);
        }
        return Arrays.copyOf(value, maxSize);
    }
}
