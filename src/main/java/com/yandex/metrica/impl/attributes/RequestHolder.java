package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * A link of the fix chain that hands each fix it receives on to the links added to it.
 */
interface RequestHolder {

    void addRequest(@NonNull LocationRequestBase request);
}
