/*
 * Tests how profile attributes are written into an AttributeStorage, looked up there by a kind
 * number and a name, and encoded to a ProtoAttributesContainer. Each attribute is built with a
 * KeyNameValidator and an update chain or handler, then applied with update(storage). The chain or
 * handler decides whether a write replaces, is kept only once, or is refused. The storage is then
 * read back with getValue, toProto and a byte round trip. The last test checks the JSON that
 * IdentifiersBuilder produces.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileAttributesTest {

    /**
     * JUnit makes a new test-class instance for each test method, so every test starts from an
     * empty storage.
     */
    private final AttributeStorage storage = new AttributeStorage();
    private final KeyNameValidator validator = new KeyNameValidator();
    private final PassThroughHandler handler = new PassThroughHandler();

    /**
     * Builds a string attribute with the given chain and writes it at once, so each test line is
     * one update.
     */
    private void setString(String name, String value, UpdateChain chain) {
        // The converter hands the value back unchanged, so the stored bytes are exactly the given
        // string.
        new StringAttribute(name, value, new ValueConverter<String>() {
            @Override
            public String convert(String value) {
                return value;
            }
        }, validator, chain).update(storage);
    }

    @Test
    public void lastUpdateWins() {
        setString("city", "Paris", new ConditionalUpdateChain(handler));
        setString("city", "Rome", new ConditionalUpdateChain(handler));
        new DoubleAttribute("height", 1.7, validator, new ConditionalUpdateChain(handler)).update(storage);
        new DoubleAttribute("height", 1.8, validator, new ConditionalUpdateChain(handler)).update(storage);
        new BooleanAttribute("subscribed", true, validator, new ConditionalUpdateChain(handler)).update(storage);
        new BooleanAttribute("subscribed", false, validator, new ConditionalUpdateChain(handler)).update(storage);

        // Across these tests the first getValue argument picks the kind: 0 for strings, 1 for
        // doubles, 2 for counters and 3 for booleans. The payload sits under numberValue for all
        // of them.
        assertEquals("Rome", new String(storage.getValue(0, "city").numberValue.stringValue));
        assertEquals(1.8, storage.getValue(1, "height").numberValue.number, 0);
        assertFalse(storage.getValue(3, "subscribed").numberValue.flag);
        // Six updates touch three names, and a replaced value keeps one entry per name, so three
        // attributes are encoded.
        assertEquals(3, storage.toProto().attributes.length);
    }

    @Test
    public void counterAccumulates() {
        new DoubleIncrementAttribute("purchases", 2.5).update(storage);
        new DoubleIncrementAttribute("purchases", 1.5).update(storage);
        // The counter adds to what is stored rather than replacing it: 2.5 + 1.5 = 4.0.
        assertEquals(4.0, storage.getValue(2, "purchases").numberValue.counter, 0);
    }

    @Test
    public void flagChainWritesOnlyOnceAndForcedAttributeSetsSecondFlag() {
        // With the flag chain, the first write ("ads") sets booleanValue.first, and the second
        // write for the same name leaves the stored value alone.
        setString("source", "ads", new ConditionalFlagChain(handler));
        setString("source", "search", new ConditionalFlagChain(handler));
        ProtoAttribute stored = storage.getValue(0, "source");
        assertEquals("ads", new String(stored.numberValue.stringValue));
        assertTrue(stored.booleanValue.first);

        // The forced attribute replaces the stored entry of kind 0. It sets the second flag,
        // clears the first, and leaves the string value as an empty array rather than null.
        new ForcedAttribute(0, "source", validator, handler).update(storage);
        ProtoAttribute forced = storage.getValue(0, "source");
        assertTrue(forced.booleanValue.second);
        assertFalse(forced.booleanValue.first);
        assertEquals(0, forced.numberValue.stringValue.length);
    }

    @Test
    public void limitedHandlerAtLimitOnlyReplacesStoredNames() {
        // With a limit of one, "a" fills the only slot. A new name "b" is then dropped, while "a"
        // can still be rewritten, which gives a new stored object.
        LimitedUpdateHandler limited = new LimitedUpdateHandler(new LimitConfig(1));
        new ForcedAttribute(0, "a", validator, limited).update(storage);
        ProtoAttribute first = storage.getValue(0, "a");
        new ForcedAttribute(0, "b", validator, limited).update(storage);
        new ForcedAttribute(0, "a", validator, limited).update(storage);

        assertNull(storage.getValue(0, "b"));
        assertNotNull(storage.getValue(0, "a"));
        assertNotSame(first, storage.getValue(0, "a"));
        assertEquals(1, storage.getVersion());
    }

    @Test
    public void invalidNamesAreRefusedAndSkipped() {
        // 201 characters is one past the longest accepted name; the 200-character prefix is
        // checked as valid below.
        char[] longName = new char[201];
        Arrays.fill(longName, 'x');
        assertFalse(validator.validate(null).isValid());
        assertFalse(validator.validate("appmetrica_id").isValid());
        assertFalse(validator.validate(new String(longName)).isValid());
        assertTrue(validator.validate(new String(longName, 0, 200)).isValid());
        assertTrue(validator.validate("AppMetrica").isValid());

        // A name the validator refuses makes update skip the storage entirely, so nothing is
        // stored or encoded.
        setString("appmetrica_id", "x", new ConditionalUpdateChain(handler));
        assertNull(storage.getValue(0, "appmetrica_id"));
        assertEquals(0, storage.toProto().attributes.length);
    }

    @Test
    public void storageSerialisesAndReadsBackEqual() throws Exception {
        setString("city", "Rome", new ConditionalFlagChain(handler));
        // -0.0 checks that the sign bit survives encoding. The check below compares raw bits
        // because assertEquals with a delta treats -0.0 and 0.0 as equal.
        new DoubleAttribute("height", -0.0, validator, new ConditionalUpdateChain(handler)).update(storage);
        new DoubleIncrementAttribute("purchases", 2.5).update(storage);
        new ForcedAttribute(3, "subscribed", validator, handler).update(storage);
        byte[] bytes = ProtoMessage.toByteArray(storage.toProto());

        // The attributes come back in the order they were added (city, height, purchases,
        // subscribed), which the index-based checks below rely on.
        ProtoAttributesContainer read = ProtoMessage.mergeFrom(new ProtoAttributesContainer(), bytes);
        assertEquals(4, read.attributes.length);
        // Re-encoding what was read must give the same bytes, so no field is lost or changed on
        // the way through.
        assertArrayEquals(bytes, ProtoMessage.toByteArray(read));
        assertEquals("height", new String(read.attributes[1].name));
        assertEquals(Double.doubleToLongBits(-0.0), Double.doubleToLongBits(read.attributes[1].numberValue.number));
        assertEquals(2.5, read.attributes[2].numberValue.counter, 0);
        assertTrue(read.attributes[0].booleanValue.first);
        assertTrue(read.attributes[3].booleanValue.second);

        // A second merge appends to the attributes already read.
        ProtoMessage.mergeFrom(read, bytes);
        // The existing four plus four more from the same bytes gives 8.
        assertEquals(8, read.attributes.length);
    }

    @Test
    public void identifiersAsJson() throws Exception {
        // With nothing set the JSON is "{}". An empty device id and a null Android id are left
        // out, so only uuid and google_aid appear.
        IdentifiersBuilder builder = new IdentifiersBuilder();
        assertEquals("{}", builder.toJsonString());
        builder.setUuid("u1");
        builder.setDeviceId("");
        builder.setGoogleAid("g1");
        builder.setAndroidId(null);
        assertEquals("{\"uuid\":\"u1\",\"google_aid\":\"g1\"}", builder.toJsonString());
    }
}
