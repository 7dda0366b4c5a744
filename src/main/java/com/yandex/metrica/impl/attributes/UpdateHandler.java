package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

/**
 * Stores a change in the storage, or not, and returns the attribute the caller fills.
 */
public interface UpdateHandler {
    @Nullable
    ProtoAttribute handle(@NonNull AttributeStorage storage, @NonNull ProtoAttribute change);
}
