/*
 * Either hands a freshly built proto to the handler or reuses the stored target. The subclass's
 * fillProto then writes into whichever proto is returned.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoBooleanValue;

public class ConditionalUpdateChain extends UpdateChain {

    public ConditionalUpdateChain(@NonNull UpdateHandler handler) {
        super(handler);
    }

    @Override
    public ProtoAttribute apply(@NonNull AttributeStorage storage, @Nullable ProtoAttribute target,
                                @NonNull AttributeSource source) {
        if (shouldCreate(target)) {
            target = getHandler().handle(storage, source.toProto());
        } else {
            // An existing attribute only gets its flags cleared.
            target.booleanValue = new ProtoBooleanValue();
        }
        // In the reuse branch the stored object was changed in place without the handler, so it is
        // neither re-put nor counted against a limit. DoubleIncrementAttribute therefore keeps
        // adding to the stored counter.
        return target;
    }
}
