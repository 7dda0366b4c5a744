/*
 * Something that can turn itself into a ProtoAttribute message, marked non-null.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public interface AttributeSource {
    @NonNull
    ProtoAttribute toProto();
}
