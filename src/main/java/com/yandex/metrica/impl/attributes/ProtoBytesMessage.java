/*
 * Protocol buffer message with a bytes value in field 1 and two 64-bit times in fields 2 and 3.
 * writeTo and computeSerializedSize apply the same presence rules, and readFrom parses the same
 * tags back.
 */
package com.yandex.metrica.impl.attributes;

import java.io.IOException;

public final class ProtoBytesMessage extends ProtoMessage {

    public byte[] value;

    public long startTime;

    public long endTime;

    public ProtoBytesMessage() {
        reset();
    }

    public ProtoBytesMessage reset() {
        value = ProtoUtil.EMPTY_BYTES;
        startTime = 0L;
        endTime = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // The value is written even when empty, while each time is written only when non-zero.
        output.writeBytes(1, value);
        if (startTime != 0L) {
            output.writeInt64(2, startTime);
        }
        if (endTime != 0L) {
            output.writeInt64(3, endTime);
        }
        super.writeTo(output);
    }


    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputStream.computeBytesSize(1, value);
        // Int64 uses varint encoding, so a negative time takes ten bytes.
        if (startTime != 0L) {
            size += CodedOutputStream.computeInt64Size(2, startTime);
        }
        if (endTime != 0L) {
            size += CodedOutputStream.computeInt64Size(3, endTime);
        }
        return size;
    }


    @Override
    public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
        return readFrom(input);
    }


    public ProtoBytesMessage readFrom(CodedInputStream input) throws IOException {
        while (true) {
            int n;
            // Tag 10 is field 1, length-delimited, and tags 16 and 24 are fields 2 and 3 as
            // varints.
            switch (n = input.readTag()) {
                case 0:
                    return this;
                case 10:
                    value = input.readBytes();
                    break;
                case 16:
                    startTime = input.readInt64();
                    break;
                case 24:
                    endTime = input.readInt64();
                    break;
                default:
                    // Unknown fields are skipped, and a false return from the helper ends parsing
                    // with the fields read so far.
                    if (!ProtoUtil.parseUnknownField(input, n)) {
                        return this;
                    }
            }
        }
    }
}
