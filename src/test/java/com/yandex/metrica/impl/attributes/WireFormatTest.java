/*
 * Tests that messages encoded with ProtoMessage.toByteArray decode with ProtoMessage.mergeFrom to
 * equal field values, and that the exact bytes and sizes follow protobuf wire rules. Each test
 * builds a message, encodes it, merges the bytes into a fresh instance, then checks the fields,
 * byte counts or raw bytes.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoNumberValue;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class WireFormatTest {

    @Test
    public void stringAndBytesMessagesRoundTrip() throws Exception {
        ProtoStringMessage string = new ProtoStringMessage();
        string.value = "héllo";
        string.endTime = -5L;
        ProtoStringMessage stringRead = ProtoMessage.mergeFrom(new ProtoStringMessage(), ProtoMessage.toByteArray(string));
        assertEquals("héllo", stringRead.value);
        // startTime was never set, so it is absent from the wire and reads back as 0.
        assertEquals(0L, stringRead.startTime);
        assertEquals(-5L, stringRead.endTime);
        // An empty string and zero times are left off the wire.
        assertEquals(0, ProtoMessage.toByteArray(new ProtoStringMessage()).length);

        ProtoBytesMessage bytes = new ProtoBytesMessage();
        bytes.value = new byte[]{1, 2, 3};
        bytes.startTime = Long.MAX_VALUE;
        ProtoBytesMessage bytesRead = ProtoMessage.mergeFrom(new ProtoBytesMessage(), ProtoMessage.toByteArray(bytes));
        assertArrayEquals(new byte[]{1, 2, 3}, bytesRead.value);
        assertEquals(Long.MAX_VALUE, bytesRead.startTime);
        // Empty bytes are still written.
        assertArrayEquals(new byte[]{10, 0}, ProtoMessage.toByteArray(new ProtoBytesMessage()));
    }

    @Test
    public void eventMessageRoundTripWithNestedMessage() throws Exception {
        // Type 1 is left off; amount and key are always written: 9 + 2 bytes.
        assertEquals(11, ProtoMessage.toByteArray(new ProtoEventMessage()).length);

        ProtoEventMessage event = new ProtoEventMessage();
        // Setting 0, not the 1 that is left off, puts type on the wire so the read-back 0 comes
        // from the bytes.
        event.type = 0;
        event.amount = 2.5;
        event.payload = new byte[]{7};
        event.nested = new ProtoEventMessage.ProtoNestedBytesMessage();
        event.nested.second = "b".getBytes();
        byte[] data = ProtoMessage.toByteArray(event);
        ProtoEventMessage read = ProtoMessage.mergeFrom(new ProtoEventMessage(), data);
        assertEquals(0, read.type);
        assertEquals(2.5, read.amount, 0);
        assertArrayEquals(new byte[]{7}, read.payload);
        // Unset byte fields, including those of a nested message, read back as empty arrays, not
        // null.
        assertEquals(0, read.extra.length);
        assertEquals(0, read.nested.first.length);
        assertArrayEquals("b".getBytes(), read.nested.second);
        // Re-encoding the decoded message must give identical bytes, so decoding keeps every
        // written field in the same order.
        assertArrayEquals(data, ProtoMessage.toByteArray(read));
    }

    @Test
    public void attributeMessagesKeepOnlySetValuesOnTheWire() throws Exception {
        ProtoNumberValue value = new ProtoNumberValue();
        assertEquals(0, ProtoMessage.toByteArray(value).length);
        value.number = -0.0;
        value.flag = true;
        ProtoNumberValue valueRead = ProtoMessage.mergeFrom(new ProtoNumberValue(), ProtoMessage.toByteArray(value));
        // Bits are compared because -0.0 equals 0.0 numerically; this shows the sign survives
        // encoding.
        assertEquals(Double.doubleToLongBits(-0.0), Double.doubleToLongBits(valueRead.number));
        assertTrue(valueRead.flag);

        // Name and type are always written; an unknown type reads back as 0.
        ProtoAttribute attribute = new ProtoAttribute();
        attribute.type = 7;
        // As protobuf tags, 10 is field 1 length-delimited with length 0 (the empty name) and 16
        // is field 2 varint with value 7.
        assertArrayEquals(new byte[]{10, 0, 16, 7}, ProtoMessage.toByteArray(attribute));
        assertEquals(0, ProtoMessage.mergeFrom(new ProtoAttribute(), ProtoMessage.toByteArray(attribute)).type);
    }

    @Test
    public void wireRules() throws Exception {
        ProtoAttribute negative = new ProtoAttribute();
        negative.numberValue = new ProtoNumberValue();
        negative.numberValue.stringValue = "n".getBytes();
        negative.type = -1;
        byte[] data = ProtoMessage.toByteArray(negative);
        // The empty name costs 2 bytes; type -1 is a sign-extended 10-byte varint plus a 1-byte
        // tag, 11 bytes; then the nested value as field 4.
        assertEquals(2 + 11 + CodedOutputStream.computeMessageSize(4, negative.numberValue), data.length);
        // As field 1 the message adds a 1-byte tag and, its size being under 128, a 1-byte length.
        assertEquals(data.length + 2, CodedOutputStream.computeMessageSize(1, negative));

        // Fields another message does not know are skipped, whatever their wire type.
        ProtoEventMessage event = new ProtoEventMessage();
        event.type = 3;
        event.extra = "x".getBytes();
        event.nested = new ProtoEventMessage.ProtoNestedBytesMessage();
        ProtoStringMessage other = ProtoMessage.mergeFrom(new ProtoStringMessage(), ProtoMessage.toByteArray(event));
        assertEquals("", other.value);
        assertEquals(0L, other.startTime);

        // Dropping the last byte cuts the final field short, so mergeFrom must throw IOException
        // rather than return a partial message.
        byte[] truncated = Arrays.copyOf(data, data.length - 1);
        try {
            ProtoMessage.mergeFrom(new ProtoAttribute(), truncated);
            fail();
        } catch (IOException expected) {
        }
    }
}
