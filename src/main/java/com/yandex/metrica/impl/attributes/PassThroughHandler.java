/*
 * Stores every change, replacing any same-named entry of that type, and returns it. The storage
 * version is never read or bumped, so no limit applies.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public class PassThroughHandler implements UpdateHandler {

    @Nullable
    @Override
    public ProtoAttribute handle(@NonNull AttributeStorage storage, @NonNull ProtoAttribute change) {
        storage.putValue(change);
        return change;
    }
}
