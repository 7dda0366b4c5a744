/*
 * Single entry point for applying an attribute change to an AttributeStorage.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public interface AttributeUpdater {
    void update(@NonNull AttributeStorage storage);
}
