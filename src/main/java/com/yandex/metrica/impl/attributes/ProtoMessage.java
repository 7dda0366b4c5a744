package com.yandex.metrica.impl.attributes;

import java.io.IOException;

/**
 * Base of the wire messages. Subclasses add their fields to writeTo and computeSerializedSize and
 * call both through super.
 */
public abstract class ProtoMessage {

    protected volatile int cachedSize = -1;

    protected int computeSerializedSize() {
        return 0;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
    }

    public abstract ProtoMessage mergeFrom(CodedInputStream input) throws IOException;

    public int getSerializedSize() {
        int size = computeSerializedSize();
        cachedSize = size;
        return size;
    }

    /**
     * The size from the last getSerializedSize call, computed now if there was none.
     */
    public int getCachedSize() {
        if (cachedSize < 0) {
            getSerializedSize();
        }
        return cachedSize;
    }

    public static byte[] toByteArray(ProtoMessage message) {
        byte[] result = new byte[message.getSerializedSize()];
        try {
            CodedOutputStream output = CodedOutputStream.newInstance(result);
            message.writeTo(output);
            output.checkNoSpaceLeft();
        } catch (IOException e) {
            // Writing into an array of the computed size cannot run out of room.
            throw new RuntimeException("Serializing to a byte array threw an IOException", e);
        }
        return result;
    }

    public static <T extends ProtoMessage> T mergeFrom(T message, byte[] data) throws IOException {
        CodedInputStream input = CodedInputStream.newInstance(data);
        message.mergeFrom(input);
        input.checkLastTagWas(0);
        return message;
    }
}
