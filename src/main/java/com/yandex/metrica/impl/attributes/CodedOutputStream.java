/*
 * Writes protobuf wire format into a caller-supplied byte array by delegating to javanano's
 * CodedOutputByteBufferNano, and computes encoded field sizes the same way. writeMessage writes
 * the tag and length prefix itself, then has the message write its own fields through this
 * wrapper. The array is sized with the compute methods before writing, and checkNoSpaceLeft can
 * then confirm it was filled exactly.
 */
package com.yandex.metrica.impl.attributes;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * Protobuf wire encoding into a byte array, handed on to javanano's CodedOutputByteBufferNano.
 * Only messages are written here, since javanano takes its own message class.
 */
public final class CodedOutputStream {

    /**
     * Wire type 2 marks embedded messages; the tag is field shifted left by 3 or-ed with 2, so
     * field 1 gives 10.
     */
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final CodedOutputByteBufferNano buffer;

    private CodedOutputStream(CodedOutputByteBufferNano buffer) {
        this.buffer = buffer;
    }

    public static CodedOutputStream newInstance(byte[] array) {
        return new CodedOutputStream(CodedOutputByteBufferNano.newInstance(array));
    }

    /**
     * Fails when room is still left in the array, that is, when fewer bytes were written than it
     * holds.
     */
    public void checkNoSpaceLeft() {
        buffer.checkNoSpaceLeft();
    }

    public void writeBool(int field, boolean value) throws IOException {
        buffer.writeBool(field, value);
    }

    public void writeBytes(int field, byte[] value) throws IOException {
        buffer.writeBytes(field, value);
    }

    public void writeDouble(int field, double value) throws IOException {
        buffer.writeDouble(field, value);
    }

    public void writeInt32(int field, int value) throws IOException {
        buffer.writeInt32(field, value);
    }

    public void writeInt64(int field, long value) throws IOException {
        buffer.writeInt64(field, value);
    }

    public void writeUInt32(int field, int value) throws IOException {
        buffer.writeUInt32(field, value);
    }

    public void writeString(int field, String value) throws IOException {
        buffer.writeString(field, value);
    }

    public void writeMessage(int field, ProtoMessage value) throws IOException {
        buffer.writeTag(field, WIRETYPE_LENGTH_DELIMITED);
        // The length prefix comes from the message's cached size, which must match the bytes
        // writeTo then writes, or the array overflows or is left short.
        buffer.writeRawVarint32(value.getCachedSize());
        value.writeTo(this);
    }

    /**
     * A bool's encoded size does not depend on its value, so a fixed false is passed: one byte
     * plus the tag.
     */
    public static int computeBoolSize(int field) {
        return CodedOutputByteBufferNano.computeBoolSize(field, false);
    }

    /**
     * A double always takes eight bytes plus the tag, so the value passed does not matter.
     */
    public static int computeDoubleSize(int field) {
        return CodedOutputByteBufferNano.computeDoubleSize(field, 0.0D);
    }

    public static int computeBytesSize(int field, byte[] value) {
        return CodedOutputByteBufferNano.computeBytesSize(field, value);
    }

    public static int computeInt32Size(int field, int value) {
        return CodedOutputByteBufferNano.computeInt32Size(field, value);
    }

    public static int computeInt64Size(int field, long value) {
        return CodedOutputByteBufferNano.computeInt64Size(field, value);
    }

    public static int computeUInt32Size(int field, int value) {
        return CodedOutputByteBufferNano.computeUInt32Size(field, value);
    }

    public static int computeStringSize(int field, String value) {
        return CodedOutputByteBufferNano.computeStringSize(field, value);
    }

    public static int computeStringSizeNoTag(String value) {
        return CodedOutputByteBufferNano.computeStringSizeNoTag(value);
    }

    /**
     * Tag, then varint length, then body; for field 1 and a 5-byte message this is 1 + 1 + 5 = 7
     * bytes.
     */
    public static int computeMessageSize(int field, ProtoMessage value) {
        return computeTagSize(field) + computeMessageSizeNoTag(value);
    }

    public static int computeMessageSizeNoTag(ProtoMessage value) {
        // The length prefix grows with the size: a 5-byte body takes one prefix byte, a 300-byte
        // body takes two.
        int size = value.getSerializedSize();
        return CodedOutputByteBufferNano.computeRawVarint32Size(size) + size;
    }

    public static int computeTagSize(int field) {
        return CodedOutputByteBufferNano.computeTagSize(field);
    }
}
