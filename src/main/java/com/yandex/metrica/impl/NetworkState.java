package com.yandex.metrica.impl;

public class NetworkState {

    /**
     * The kind of network a request went over.
     */
    public enum Type {
        WIFI,
        CELL,
        OFFLINE,
        UNDEFINED
    }
}
