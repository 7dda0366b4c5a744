package com.yandex.metrica.impl.attributes;

import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ProtoUtil {

    public static final byte[] EMPTY_BYTES = WireFormatNano.EMPTY_BYTES;

    public static final String[] EMPTY_STRING_ARRAY = WireFormatNano.EMPTY_STRING_ARRAY;

    private ProtoUtil() {
    }

    /**
     * Skips the field of the given tag; false for an end-group tag, where nothing is skipped.
     */
    public static boolean parseUnknownField(CodedInputStream input, int tag) throws IOException {
        return WireFormatNano.parseUnknownField(input.buffer, tag);
    }

    /**
     * Counts the field just read under tag and the run of the same tag after it, then rewinds to
     * just after the first tag.
     */
    public static int getRepeatedFieldArrayLength(CodedInputStream input, int tag) throws IOException {
        return WireFormatNano.getRepeatedFieldArrayLength(input.buffer, tag);
    }
}
