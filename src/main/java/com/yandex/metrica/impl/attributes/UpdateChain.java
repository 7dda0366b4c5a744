package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

/**
 * Decides from the stored attribute (target) what an update writes, and passes new attributes to
 * its handler. apply returns the attribute to fill, or null to write nothing.
 */
public abstract class UpdateChain {

    @NonNull
    private final UpdateHandler handler;

    public UpdateChain(@NonNull UpdateHandler handler) {
        this.handler = handler;
    }

    @NonNull
    public UpdateHandler getHandler() {
        return handler;
    }

    /**
     * A new attribute is created only when none is stored yet.
     */
    protected boolean shouldCreate(@Nullable ProtoAttribute target) {
        return target == null;
    }

    @Nullable
    public abstract ProtoAttribute apply(@NonNull AttributeStorage storage, @Nullable ProtoAttribute target,
                                         @NonNull AttributeSource source);
}
