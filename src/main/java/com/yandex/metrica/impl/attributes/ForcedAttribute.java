/*
 * Attribute without a value: update only validates the name and runs a ForceSendChain built around
 * the given handler.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public class ForcedAttribute extends BaseAttribute {

    public ForcedAttribute(int key, @NonNull String name,
                           @NonNull AttributeValidator<String> validator,
                           @NonNull UpdateHandler handler) {
        super(key, name, validator,
                new ForceSendChain(handler));
    }

    @Override
    public void update(@NonNull AttributeStorage storage) {
        if (isValid()) {
            // Passes null as the target and ignores the result, since there is no value to fill
            // in.
            getChain().apply(storage, null, this);
        }
    }
}
