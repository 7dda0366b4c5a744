package com.yandex.metrica.impl;

/**
 * Posted on the EventBus when a thread dies with an uncaught exception.
 */
public class UncaughtExceptionEvent {
}
