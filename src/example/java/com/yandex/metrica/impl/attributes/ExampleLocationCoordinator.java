package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * LocationCoordinator is package-private: the library's example reaches it as a caller inside the
 * package would, through this subclass.
 */
public class ExampleLocationCoordinator extends LocationCoordinator {

    public ExampleLocationCoordinator(@NonNull Context context,
                                      @NonNull AppSettings appSettings,
                                      @NonNull Looper looper,
                                      @Nullable SessionConfig sessionConfig,
                                      @NonNull LocationStorage locationStorage,
                                      @NonNull StatusStorage statusStorage) {
        super(context, appSettings, looper, sessionConfig, locationStorage, statusStorage);
    }
}
