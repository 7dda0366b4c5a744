/*
 * Callback that receives a thrown exception.
 */
package com.yandex.metrica.impl;

public interface ExceptionListener {

    void onException(Throwable exception);
}
