/*
 * Keeps the latest attribute protos grouped by integer key, then by name. A version counter is
 * read and bumped by handlers to cap how many entries are added. toProto flattens everything into
 * one container for serialization.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.SparseArray;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

import java.util.ArrayList;
import java.util.HashMap;

public class AttributeStorage {

    private static final int[] DEFAULT_KEYS = new int[]{0, 1, 2, 3};

    private final SparseArray<HashMap<String, ProtoAttribute>> valuesByKey;
    private int version = 0;

    @VisibleForTesting
    AttributeStorage(int[] keys) {
        valuesByKey = new SparseArray<HashMap<String, ProtoAttribute>>();
        for (int key : keys) {
            valuesByKey.put(key, new HashMap<String, ProtoAttribute>());
        }
    }

    public AttributeStorage() {
        this(DEFAULT_KEYS);
    }

    @Nullable
    public ProtoAttribute getValue(int key, @NonNull String name) {
        // The key must be one of those given to the constructor, because for any other key get
        // returns null and the chained call throws NullPointerException. Returns null when the
        // name is absent.
        return valuesByKey.get(key).get(name);
    }

    void putValue(@NonNull ProtoAttribute attribute) {
        // Replaces any entry with the same type and name. The name bytes are decoded with the
        // platform charset, which matches how BaseAttribute.toProto encodes them.
        valuesByKey.get(attribute.type).put(new String(attribute.name), attribute);
    }

    public int getVersion() {
        return version;
    }

    public void incrementVersion() {
        version++;
    }

    @NonNull
    public ProtoAttributesContainer toProto() {
        ProtoAttributesContainer container = new ProtoAttributesContainer();
        ArrayList<ProtoAttribute> values = new ArrayList<ProtoAttribute>();
        // Keys are visited in the SparseArray's ascending key order, while order within one key
        // follows HashMap iteration and is not fixed.
        for (int index = 0; index < valuesByKey.size(); index++) {
            HashMap<String, ProtoAttribute> valuesByName = valuesByKey.get(valuesByKey.keyAt(index));
            for (ProtoAttribute attribute : valuesByName.values()) {
                values.add(attribute);
            }
        }
        container.attributes = values.toArray(new ProtoAttribute[values.size()]);
        return container;
    }
}
