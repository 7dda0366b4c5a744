/*
 * When shouldCreate accepts the current target, this chain builds a new proto from the source,
 * marks its first boolean and passes it to the handler.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public class ConditionalFlagChain extends UpdateChain {

    public ConditionalFlagChain(@NonNull UpdateHandler handler) {
        super(handler);
    }

    @Override
    public ProtoAttribute apply(@NonNull AttributeStorage storage, @Nullable ProtoAttribute target,
                                @NonNull AttributeSource source) {
        ProtoAttribute protoAttribute = null;
        if (shouldCreate(target)) {
            protoAttribute = source.toProto();
            protoAttribute.booleanValue.first = true;
            protoAttribute = getHandler().handle(storage, protoAttribute);
        }
        // Null when nothing was created, which makes AbstractAttribute.update skip fillProto.
        return protoAttribute;
    }
}
