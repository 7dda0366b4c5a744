/*
 * Runs its value through the converter on each update and stores the result as bytes.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

/**
 * Attribute of key 0. The converted value is stored as bytes in numberValue.stringValue.
 */
public class StringAttribute extends AbstractAttribute<String> {

    private final ValueConverter<String> converter;

    public StringAttribute(@NonNull String name, @NonNull String value,
                           @NonNull ValueConverter<String> converter,
                           @NonNull AttributeValidator<String> validator, @NonNull UpdateChain chain) {
        super(0, name, value, validator, chain);
        this.converter = converter;
    }

    @Override
    protected void fillProto(@NonNull ProtoAttribute attribute) {
        // A null from the converter becomes an empty array, which ProtoNumberValue leaves off the
        // wire. Otherwise the string is encoded with the platform charset.
        String v = converter.convert(getValue());
        attribute.numberValue.stringValue = v == null ? new byte[0] : v.getBytes();
    }

}
