/*
 * Abstracts the current time in milliseconds behind a single method.
 */
package com.yandex.metrica.impl.attributes;

public interface TimeProvider {

    long currentTimeMillis();
}
