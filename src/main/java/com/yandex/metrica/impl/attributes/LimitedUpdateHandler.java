/*
 * Stores changes while counting new entries through the storage version, and stops adding new
 * names once the version reaches the configured limit.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;

public class LimitedUpdateHandler implements UpdateHandler {

    @NonNull
    private final LimitConfig limits;

    public LimitedUpdateHandler(@NonNull LimitConfig limits) {
        this.limits = limits;
    }

    @Nullable
    @Override
    public ProtoAttribute handle(@NonNull AttributeStorage storage, @NonNull ProtoAttribute change) {
        // Once the limit is reached, only already stored attributes may be replaced.
        if (storage.getVersion() == limits.getLimit()) {
            // Example with a limit of 100: at version 100 a stored name is replaced and the
            // version stays 100, while a new name is dropped. Above the limit nothing is stored.
            ProtoAttribute attribute = storage.getValue(change.type, new String(change.name));
            if (attribute != null) {
                storage.putValue(change);
            }
        } else if (storage.getVersion() < limits.getLimit()) {
            // Below the limit each put bumps the version, even one that only replaces an existing
            // name.
            storage.putValue(change);
            storage.incrementVersion();
        }
        // Returned in every branch, whether or not it was stored.
        return change;
    }
}
