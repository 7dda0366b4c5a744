/*
 * Gets either the loaded referrer info or the error that stopped loading.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public interface ReferrerListener {

    void onReferrerLoaded(@NonNull ReferrerInfo referrerInfo);

    void onError(@NonNull Throwable throwable);
}
