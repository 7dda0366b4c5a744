package com.yandex.metrica;

public class CounterConfiguration {

    /**
     * Which reporter a configuration belongs to.
     */
    public enum ConfigType {
        MAIN,
        MANUAL
    }
}
