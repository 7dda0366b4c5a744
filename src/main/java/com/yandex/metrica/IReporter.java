package com.yandex.metrica;

import android.support.annotation.NonNull;

public interface IReporter {

    /**
     * The exception is stored as a crash event before this returns, as the process may end next.
     */
    void reportUnhandledException(@NonNull Throwable exception);
}
