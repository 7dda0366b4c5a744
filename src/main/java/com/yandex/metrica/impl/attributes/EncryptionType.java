package com.yandex.metrica.impl.attributes;

public enum EncryptionType {
    // The body is AES-encrypted with a fresh key; the key travels RSA-encrypted before it.
    AES_RSA
}
