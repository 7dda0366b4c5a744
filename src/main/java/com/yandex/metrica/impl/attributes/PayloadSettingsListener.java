/*
 * Callback that receives the payload settings once a provider has them.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public interface PayloadSettingsListener {

    void onSettingsLoaded(@NonNull PayloadSettings settings);
}
