package com.yandex.metrica.impl.attributes;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

/**
 * Protobuf wire decoding from a byte array, handed on to javanano's CodedInputByteBufferNano.
 * Only messages are read here, since javanano takes its own message class.
 */
public final class CodedInputStream {

    final CodedInputByteBufferNano buffer;

    private CodedInputStream(CodedInputByteBufferNano buffer) {
        this.buffer = buffer;
    }

    public static CodedInputStream newInstance(byte[] data) {
        return new CodedInputStream(CodedInputByteBufferNano.newInstance(data));
    }

    /**
     * Returns 0 at the end of the data or of the message being read.
     */
    public int readTag() throws IOException {
        return buffer.readTag();
    }

    public void checkLastTagWas(int tag) throws IOException {
        buffer.checkLastTagWas(tag);
    }

    public byte[] readBytes() throws IOException {
        return buffer.readBytes();
    }

    public String readString() throws IOException {
        return buffer.readString();
    }

    public int readInt32() throws IOException {
        return buffer.readInt32();
    }

    public long readInt64() throws IOException {
        return buffer.readInt64();
    }

    public int readUInt32() throws IOException {
        return buffer.readUInt32();
    }

    public boolean readBool() throws IOException {
        return buffer.readBool();
    }

    public double readDouble() throws IOException {
        return buffer.readDouble();
    }

    public void readMessage(ProtoMessage message) throws IOException {
        int length = buffer.readRawVarint32();
        int oldLimit = buffer.pushLimit(length);
        message.mergeFrom(this);
        buffer.checkLastTagWas(0);
        buffer.popLimit(oldLimit);
    }
}
