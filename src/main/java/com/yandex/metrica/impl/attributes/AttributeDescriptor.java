/*
 * Immutable holder that groups an attribute name with the validator and update handler used for
 * it. It only exposes them through getters and does no work of its own.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public final class AttributeDescriptor {

    @NonNull
    private final String name;

    @NonNull
    private final AttributeValidator<String> validator;

    @NonNull
    private final UpdateHandler handler;

    public AttributeDescriptor(@NonNull String name,
                               @NonNull AttributeValidator<String> validator,
                               @NonNull UpdateHandler handler) {
        // References are stored as passed, and nothing here checks them for null.
        this.name = name;
        this.validator = validator;
        this.handler = handler;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public UpdateHandler getHandler() {
        return handler;
    }

    @NonNull
    public AttributeValidator<String> getValidator() {
        return validator;
    }

}
