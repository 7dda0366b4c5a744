package com.yandex.metrica.impl.attributes;

import com.google.protobuf.nano.InternalNano;

public final class ProtoInternal {

    /**
     * Guards the lazy creation of the messages' shared empty arrays.
     */
    public static final Object LAZY_INIT_LOCK = InternalNano.LAZY_INIT_LOCK;

    private ProtoInternal() {
    }
}
