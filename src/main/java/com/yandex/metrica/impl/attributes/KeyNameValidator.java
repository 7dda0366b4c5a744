/*
 * Rejects attribute names that are null, that begin with a fixed reserved prefix, or that exceed
 * 200 characters. The checks run in that order and report the first failure.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

public class KeyNameValidator implements AttributeValidator<String> {

    @Override
    public ValidationResult validate(@Nullable String object) {
        ValidationResult result;
        if (object == null)
            result = ValidationResult.failed(this, "key is null");
        else if (object.startsWith("appmetrica")) {
            result = ValidationResult.failed(this, "key starts with appmetrica");
        } else if (object.length() > 200) {
            result = ValidationResult.failed(this, "key length more then 200 characters");
        } else {
            result = ValidationResult.successful(this);
        }
        return result;
    }
}
