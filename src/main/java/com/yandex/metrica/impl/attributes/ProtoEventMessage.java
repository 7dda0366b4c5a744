/*
 * Protocol buffer message with a type, an amount, three byte fields and an optional nested message
 * holding two more byte fields. Each class writes and sizes its fields under identical conditions
 * and parses them back through a tag loop. Defaults are left off the wire, except amount and key,
 * which are always written.
 */
package com.yandex.metrica.impl.attributes;

import java.io.IOException;
import java.util.Arrays;

public final class ProtoEventMessage extends ProtoMessage {

    /**
     * Two optional byte fields, each written only when non-empty.
     */
    public static final class ProtoNestedBytesMessage extends ProtoMessage {
        public byte[] first;

        public byte[] second;

        public ProtoNestedBytesMessage() {
            reset();
        }

        public ProtoNestedBytesMessage reset() {
            first = ProtoUtil.EMPTY_BYTES;
            second = ProtoUtil.EMPTY_BYTES;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // An empty array equals the shared empty bytes, so it is left off and reads back as
            // the reset default.
            if (!Arrays.equals(first, ProtoUtil.EMPTY_BYTES)) {
                output.writeBytes(1, first);
            }
            if (!Arrays.equals(second, ProtoUtil.EMPTY_BYTES)) {
                output.writeBytes(2, second);
            }
            super.writeTo(output);
        }


        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!Arrays.equals(first, ProtoUtil.EMPTY_BYTES)) {
                size += CodedOutputStream.computeBytesSize(1, first);
            }
            if (!Arrays.equals(second, ProtoUtil.EMPTY_BYTES)) {
                size += CodedOutputStream.computeBytesSize(2, second);
            }
            return size;
        }


        @Override
        public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
            return readFrom(input);
        }


        public ProtoNestedBytesMessage readFrom(CodedInputStream input) throws IOException {
            while (true) {
                int n;
                switch (n = input.readTag()) {
                    case 0:
                        return this;
                    // Tags 10 and 18 are fields 1 and 2, both length-delimited.
                    case 10:
                        first = input.readBytes();
                        break;
                    case 18:
                        second = input.readBytes();
                        break;
                    default:
                        // A false return from the skip helper ends parsing with the fields read so
                        // far.
                        if (!ProtoUtil.parseUnknownField(input, n)) {
                            return this;
                        }
                }
            }
        }

    }

    /**
     * Defaults to 1 after reset rather than 0, and 1 is the value left off the wire.
     */
    public int type;

    /**
     * Always serialized, even when zero.
     */
    public double amount;

    /**
     * Always serialized, even when empty.
     */
    public byte[] key;

    public byte[] payload;

    public byte[] extra;

    /**
     * Null unless set or parsed, and written only when non-null.
     */
    public ProtoNestedBytesMessage nested;

    public ProtoEventMessage() {
        reset();
    }

    public ProtoEventMessage reset() {
        type = 1;
        amount = 0.0D;
        key = ProtoUtil.EMPTY_BYTES;
        payload = ProtoUtil.EMPTY_BYTES;
        extra = ProtoUtil.EMPTY_BYTES;
        nested = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Example: type 0 costs a tag and a varint, while type 1 is omitted, and a fresh message
        // reads back 1 when the field is absent.
        if (type != 1) {
            output.writeUInt32(1, type);
        }
        // amount and key have no presence check, so even 0.0 and an empty array take space on the
        // wire.
        output.writeDouble(2, amount);
        output.writeBytes(3, key);
        if (!Arrays.equals(payload, ProtoUtil.EMPTY_BYTES)) {
            output.writeBytes(4, payload);
        }
        if (!Arrays.equals(extra, ProtoUtil.EMPTY_BYTES)) {
            output.writeBytes(5, extra);
        }
        if (nested != null) {
            output.writeMessage(6, nested);
        }
        super.writeTo(output);
    }


    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (type != 1) {
            size += CodedOutputStream.computeUInt32Size(1, type);
        }
        // These two unconditional sizes match the unconditional writes of fields 2 and 3.
        size += CodedOutputStream.computeDoubleSize(2);
        size += CodedOutputStream.computeBytesSize(3, key);
        if (!Arrays.equals(payload, ProtoUtil.EMPTY_BYTES)) {
            size += CodedOutputStream.computeBytesSize(4, payload);
        }
        if (!Arrays.equals(extra, ProtoUtil.EMPTY_BYTES)) {
            size += CodedOutputStream.computeBytesSize(5, extra);
        }
        if (nested != null) {
            size += CodedOutputStream.computeMessageSize(6, nested);
        }
        return size;
    }


    @Override
    public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
        return readFrom(input);
    }


    public ProtoEventMessage readFrom(CodedInputStream input) throws IOException {
        while (true) {
            int n;
            // Tag 8 is field 1 as a varint and 17 is field 2 as a fixed 64-bit double. Tags 26, 34
            // and 42 are fields 3 to 5 as length-delimited bytes.
            switch (n = input.readTag()) {
                case 0:
                    return this;
                case 8:
                    // Read as unsigned 32-bit, matching writeUInt32.
                    type = input.readUInt32();
                    break;
                case 17:
                    amount = input.readDouble();
                    break;
                case 26:
                    key = input.readBytes();
                    break;
                case 34:
                    payload = input.readBytes();
                    break;
                case 42:
                    extra = input.readBytes();
                    break;
                // Tag 50 is field 6, and an existing nested message is reused so its fields merge
                // rather than being replaced.
                case 50:
                    if (nested == null) {
                        nested = new ProtoNestedBytesMessage();
                    }
                    input.readMessage(nested);
                    break;
                default:
                    if (!ProtoUtil.parseUnknownField(input, n)) {
                        return this;
                    }
            }
        }
    }
}
