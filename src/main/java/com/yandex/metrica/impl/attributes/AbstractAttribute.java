/*
 * Base for attributes that carry a typed value. update checks the name, fetches the stored proto
 * for this key and name, and lets the chain choose the target proto. The subclass then writes its
 * value into that target.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public abstract class AbstractAttribute<T> extends BaseAttribute {

    @NonNull
    private final T value;

    AbstractAttribute(int key, @NonNull String name, @NonNull T value,
                      @NonNull AttributeValidator<String> validator,
                      @NonNull UpdateChain chain) {
        super(key, name, validator, chain);
        this.value = value;
    }

    @NonNull
    public T getValue() {
        return value;
    }

    @Override
    public void update(@NonNull AttributeStorage storage) {
        if (isValid()) {
            ProtoAttribute target = storage.getValue(getKey(), getName());
            target = getChain().apply(storage, target, this);
            // The handlers shown store the same proto object they return, so filling it here also
            // updates storage. A null from the chain skips the write.
            if (target != null) {
                fillProto(target);
            }
        }
    }

    protected abstract void fillProto(@NonNull ProtoAttribute attribute);
}
