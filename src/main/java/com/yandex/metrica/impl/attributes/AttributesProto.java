/*
 * Protocol buffer messages for attribute storage: a container of repeated attribute entries, each
 * with a name, a type and optional boolean and number sub-messages. Each message pairs writeTo
 * with computeSerializedSize, which must count exactly the fields writeTo writes under the same
 * conditions. Parsing runs a tag loop, where a tag is the field number shifted left three bits
 * plus the wire type. reset restores defaults and is called from every constructor.
 */
package com.yandex.metrica.impl.attributes;

import java.io.IOException;
import java.util.Arrays;

public interface AttributesProto {
    final class ProtoAttributesContainer extends ProtoMessage {

        public static final class ProtoAttribute extends ProtoMessage {
            /**
             * Shared zero-length array used as the container's default. The volatile field plus
             * the second check inside the lock make lazy creation happen once across threads.
             */
            private static volatile ProtoAttribute[] EMPTY_ARRAY;

            public static ProtoAttribute[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new ProtoAttribute[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            /**
             * Attribute name as bytes, which AttributeStorage decodes with new String to use as
             * its map key.
             */
            public byte[] name;

            /**
             * Storage key of the attribute. Parsing accepts only 0 to 3, the same keys
             * AttributeStorage creates by default.
             */
            public int type;

            public ProtoBooleanValue booleanValue;

            public ProtoNumberValue numberValue;

            public ProtoAttribute() {
                reset();
            }

            public ProtoAttribute reset() {
                name = ProtoUtil.EMPTY_BYTES;
                type = 0;
                booleanValue = null;
                numberValue = null;
                // -1 marks the serialized size as not yet computed, so it is recalculated after
                // fields change.
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // name and type are written even when they hold defaults, while each sub-message
                // is written only when present.
                output.writeBytes(1, name);
                output.writeInt32(2, type);
                if (booleanValue != null) {
                    output.writeMessage(3, booleanValue);
                }
                if (numberValue != null) {
                    output.writeMessage(4, numberValue);
                }
                super.writeTo(output);
            }


            @Override
            protected int computeSerializedSize() {
                // This size becomes the length prefix when the attribute is nested in the
                // container, so it must count the same fields that writeTo writes.
                int size = super.computeSerializedSize();
                size += CodedOutputStream.computeBytesSize(1, name);
                size += CodedOutputStream.computeInt32Size(2, type);
                if (booleanValue != null) {
                    size += CodedOutputStream.computeMessageSize(3, booleanValue);
                }
                if (numberValue != null) {
                    size += CodedOutputStream.computeMessageSize(4, numberValue);
                }
                return size;
            }


            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                // Parsing merges into this object, so fields absent from the input keep their
                // current values.
                return readFrom(input);
            }


            public ProtoAttribute readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // Tag 0 signals end of input. Tag 10 is field 1 as bytes, 16 is field 2 as a
                    // varint, and 26 and 34 are fields 3 and 4 as length-delimited messages.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 10:
                            name = input.readBytes();
                            break;
                        case 16:
                            // Unknown attribute types are ignored.
                            int r;
                            switch (r = input.readInt32()) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    type = r;
                            }
                            break;
                        case 26:
                            // An existing sub-message is reused, so a repeated field 3 merges into
                            // it rather than replacing it.
                            if (booleanValue == null) {
                                booleanValue = new ProtoBooleanValue();
                            }
                            input.readMessage(booleanValue);
                            break;
                        case 34:
                            if (numberValue == null) {
                                numberValue = new ProtoNumberValue();
                            }
                            input.readMessage(numberValue);
                            break;
                        // Unknown fields are skipped. When the skip helper returns false, parsing
                        // stops and the message read so far is returned.
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        public static final class ProtoBooleanValue extends ProtoMessage {
            /**
             * Set to true by ConditionalFlagChain when it creates an entry.
             */
            public boolean first;

            /**
             * Set to true by ForceSendChain on every entry it builds.
             */
            public boolean second;

            public ProtoBooleanValue() {
                reset();
            }

            public ProtoBooleanValue reset() {
                first = false;
                second = false;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // Only true values are written, so a false flag costs no bytes and reads back as
                // the reset default.
                if (first) {
                    output.writeBool(1, first);
                }
                if (second) {
                    output.writeBool(2, second);
                }
                super.writeTo(output);
            }


            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (first) {
                    size += CodedOutputStream.computeBoolSize(1);
                }
                if (second) {
                    size += CodedOutputStream.computeBoolSize(2);
                }
                return size;
            }


            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }


            public ProtoBooleanValue readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // Tag 8 is field 1 and tag 16 is field 2, both varint booleans.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 8:
                            first = input.readBool();
                            break;
                        case 16:
                            second = input.readBool();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }

        }

        /**
         * Holds the string value as bytes (field 1), number and counter (fields 2 and 3) and flag
         * (field 4). Default values are left off the wire.
         */
        public static final class ProtoNumberValue extends ProtoMessage {
            /**
             * Filled by StringAttribute with its converted value.
             */
            public byte[] stringValue;

            /**
             * Overwritten by DoubleAttribute on each update.
             */
            public double number;

            /**
             * Accumulated by DoubleIncrementAttribute, which adds to it.
             */
            public double counter;

            /**
             * Holds the BooleanAttribute value.
             */
            public boolean flag;

            public ProtoNumberValue() {
                reset();
            }

            public ProtoNumberValue reset() {
                stringValue = ProtoUtil.EMPTY_BYTES;
                number = 0.0D;
                counter = 0.0D;
                flag = false;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                if (!Arrays.equals(stringValue, ProtoUtil.EMPTY_BYTES)) {
                    output.writeBytes(1, stringValue);
                }
                // Comparing raw bits makes -0.0 differ from 0.0, so -0.0 is written, and so is
                // NaN. Only positive zero is left off.
                if (Double.doubleToLongBits(number) != Double.doubleToLongBits(0.0D)) {
                    output.writeDouble(2, number);
                }
                if (Double.doubleToLongBits(counter) != Double.doubleToLongBits(0.0D)) {
                    output.writeDouble(3, counter);
                }
                if (flag) {
                    output.writeBool(4, flag);
                }
                super.writeTo(output);
            }


            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!Arrays.equals(stringValue, ProtoUtil.EMPTY_BYTES)) {
                    size += CodedOutputStream.computeBytesSize(1, stringValue);
                }
                if (Double.doubleToLongBits(number) != Double.doubleToLongBits(0.0D)) {
                    // A double always takes eight bytes plus its tag, so the size needs only the
                    // field number.
                    size += CodedOutputStream.computeDoubleSize(2);
                }
                if (Double.doubleToLongBits(counter) != Double.doubleToLongBits(0.0D)) {
                    size += CodedOutputStream.computeDoubleSize(3);
                }
                if (flag) {
                    size += CodedOutputStream.computeBoolSize(4);
                }
                return size;
            }


            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }


            public ProtoNumberValue readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // Tags 17 and 25 are fields 2 and 3 as fixed 64-bit doubles, and 32 is field 4
                    // as a varint.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 10:
                            stringValue = input.readBytes();
                            break;
                        case 17:
                            number = input.readDouble();
                            break;
                        case 25:
                            counter = input.readDouble();
                            break;
                        case 32:
                            flag = input.readBool();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * Never null after reset, which installs the shared empty array. Null elements are skipped
         * when writing and sizing.
         */
        public ProtoAttribute[] attributes;

        public ProtoAttributesContainer() {
            reset();
        }

        public ProtoAttributesContainer reset() {
            attributes = ProtoAttribute.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Each entry is written as its own field 1 message, so the attribute list is repeated
            // field 1.
            if (attributes != null && attributes.length > 0) {
                for (int i = 0; i < attributes.length; i++) {
                    ProtoAttribute element = attributes[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }


        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (attributes != null && attributes.length > 0) {
                for (int i = 0; i < attributes.length; i++) {
                    ProtoAttribute element = attributes[i];
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }


        @Override
        public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
            return readFrom(input);
        }


        public ProtoAttributesContainer readFrom(CodedInputStream input) throws IOException {
            while (true) {
                int n;
                switch (n = input.readTag()) {
                    case 0:
                        return this;
                    case 10:
                        // Appends all consecutive repeated entries to the existing array.
                        int arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 10);
                        // arraySize counts this entry and those with the same tag directly after
                        // it, so the array grows once per run, with i starting at the current
                        // length.
                        int i = attributes == null ? 0 : attributes.length;
                        ProtoAttribute[] newArray = new ProtoAttribute[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(attributes, 0, newArray, 0, i);
                        }
                        // Every entry but the last is followed by readTag, which consumes the next
                        // entry's tag. The last entry's trailing tag is left for the outer loop.
                        // Example: 2 existing plus 3 read gives an array of 5, with slots 2 and 3
                        // filled in the loop and slot 4 after it.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ProtoAttribute();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new ProtoAttribute();
                        input.readMessage(newArray[i]);
                        attributes = newArray;
                        break;
                    default:
                        if (!ProtoUtil.parseUnknownField(input, n)) {
                            return this;
                        }
                }
            }
        }
    }
}
