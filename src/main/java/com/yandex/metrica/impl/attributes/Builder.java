/*
 * Generic one-method factory that builds a T from an input of type I.
 */
package com.yandex.metrica.impl.attributes;

public interface Builder<T, I> {

    T build(I input);
}
