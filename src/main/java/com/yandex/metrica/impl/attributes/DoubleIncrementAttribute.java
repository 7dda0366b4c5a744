package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

/**
 * Adds its value to counter of the attribute. For example, a stored 2.5 plus an update of 1.5
 * gives 4.0.
 */
public final class DoubleIncrementAttribute extends AbstractAttribute<Double> {

    public DoubleIncrementAttribute(
            @NonNull String name, double value) {
        // The limit of 100 is checked against the storage version, which counts every change
        // stored through a LimitedUpdateHandler, whatever its key.
        super(2, name, value,
                new KeyNameValidator(),
                new ConditionalUpdateChain(
                        new LimitedUpdateHandler(new LimitConfig(100))));
    }

    @Override
    protected void fillProto(@NonNull ProtoAttribute attribute) {
        attribute.numberValue.counter += getValue();
    }
}
