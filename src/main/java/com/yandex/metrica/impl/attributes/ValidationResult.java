/*
 * Immutable outcome of a validation, holding a validity flag and a description. Because the
 * constructor is private, results are built only through the two factories. failed keeps the
 * description it is given.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public final class ValidationResult {

    private final boolean valid;

    @NonNull
    private final String description;

    private ValidationResult(boolean valid, @NonNull String description) {
        this.valid = valid;
        this.description = description;
    }

    @NonNull
    public static ValidationResult failed(@NonNull AttributeValidator<?> validator, @NonNull String description) {
        return new ValidationResult(false, description);
    }

    @NonNull
    public static ValidationResult successful(@NonNull AttributeValidator<?> validator) {
        return new ValidationResult(true, "");
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Why validation failed; empty for a successful result.
     */
    @NonNull
    public String getDescription() {
        return description;
    }
}
