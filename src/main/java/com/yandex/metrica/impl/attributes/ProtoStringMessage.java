/*
 * Protocol buffer message like ProtoBytesMessage, but with a String value written only when
 * non-empty. Its start and end times are written only when non-zero.
 */
package com.yandex.metrica.impl.attributes;

import java.io.IOException;

public final class ProtoStringMessage extends ProtoMessage {

    public String value;

    public long startTime;

    public long endTime;

    public ProtoStringMessage() {
        reset();
    }

    public ProtoStringMessage reset() {
        // An empty string, not null, so the equals checks in writeTo and computeSerializedSize can
        // call value directly.
        value = "";
        startTime = 0L;
        endTime = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // An empty value is left off and reads back as the reset default on a fresh message.
        if (!value.equals("")) {
            output.writeString(1, value);
        }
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
        if (!value.equals("")) {
            // Must match writeTo's condition so the computed size equals the bytes written.
            size += CodedOutputStream.computeStringSize(1, value);
        }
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


    public ProtoStringMessage readFrom(CodedInputStream input) throws IOException {
        while (true) {
            int n;
            // Tag 10 is field 1, read as a string, and tags 16 and 24 are fields 2 and 3 as
            // varints.
            switch (n = input.readTag()) {
                case 0:
                    return this;
                case 10:
                    value = input.readString();
                    break;
                case 16:
                    startTime = input.readInt64();
                    break;
                case 24:
                    endTime = input.readInt64();
                    break;
                default:
                    if (!ProtoUtil.parseUnknownField(input, n)) {
                        return this;
                    }
            }
        }
    }
}
