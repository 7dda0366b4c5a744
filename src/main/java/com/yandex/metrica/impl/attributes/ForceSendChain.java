/*
 * Ignores the current target, builds a new proto from the source with its second flag set, and
 * passes it to the handler, returning the handler's result.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public class ForceSendChain extends UpdateChain {

    ForceSendChain(@NonNull UpdateHandler handler) {
        super(handler);
    }

    @Override
    public ProtoAttribute apply(@NonNull AttributeStorage storage,
                                @Nullable ProtoAttribute target,
                                @NonNull AttributeSource source) {
        // Being fresh, this proto replaces a stored entry of the same key and name with default
        // values whenever the handler stores it.
        ProtoAttribute forceSend = source.toProto();
        forceSend.booleanValue.second = true;
        return getHandler().handle(storage, forceSend);
    }
}
