/*
 * Checks a possibly null value of type T and returns a ValidationResult marked non-null.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AttributeValidator<T> {
    @NonNull
    ValidationResult validate(@Nullable T object);
}
