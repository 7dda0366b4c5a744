/*
 * Callback that receives each event of type T delivered to it.
 */
package com.yandex.metrica.impl.attributes;

public interface EventListener<T> {

    void onEvent(T event);
}
