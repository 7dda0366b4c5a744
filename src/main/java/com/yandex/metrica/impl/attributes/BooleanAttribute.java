/*
 * Attribute of key 3 whose boolean is stored in the number sub-message's flag, not in the boolean
 * sub-message.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public class BooleanAttribute extends AbstractAttribute<Boolean> {

    public BooleanAttribute(@NonNull String name, boolean value,
                            @NonNull AttributeValidator<String> validator,
                            @NonNull UpdateChain chain) {
        super(3, name, value, validator, chain);
    }

    @Override
    protected void fillProto(@NonNull ProtoAttribute attribute) {
        // Unboxes the stored Boolean. The flag reaches the wire only when true.
        attribute.numberValue.flag = getValue();
    }

}
