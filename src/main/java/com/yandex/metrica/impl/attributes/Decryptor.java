package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * On the send path this encrypts a request body, despite its name.
 */
public interface Decryptor {

    @NonNull
    EncryptionType getEncryptionType();

    byte[] encrypt(byte[] data) throws IOException;
}
