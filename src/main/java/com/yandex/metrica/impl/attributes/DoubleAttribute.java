/*
 * Attribute of key 1 that writes its double into the number sub-message.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

/**
 * Attribute of key 1. Each update overwrites number, so the last update wins.
 */
public class DoubleAttribute extends AbstractAttribute<Double> {

    public DoubleAttribute(@NonNull String name, double value,
                           @NonNull AttributeValidator<String> validator,
                           @NonNull UpdateChain chain) {
        super(1, name, value, validator, chain);
    }

    @Override
    protected void fillProto(@NonNull ProtoAttribute attribute) {
        // Plain assignment, unlike DoubleIncrementAttribute's addition to counter: a stored 2.5
        // updated with 1.5 becomes 1.5.
        attribute.numberValue.number = getValue();
    }
}
