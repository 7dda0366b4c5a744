/*
 * Converts a value into another value of the same type through a single method.
 */
package com.yandex.metrica.impl.attributes;

public interface ValueConverter<T> {
    T convert(T value);
}
