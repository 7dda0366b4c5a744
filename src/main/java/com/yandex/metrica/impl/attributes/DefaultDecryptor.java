/*
 * Encrypts outgoing bytes with a hybrid scheme, so only the holder of the RSA private key can read
 * them. Each call draws new key material, so the same input encrypts differently every time.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request body with a fresh AES key and IV; the body sent is the RSA-encrypted key and
 * IV (one RSA block) followed by the AES-encrypted data.
 */
public class DefaultDecryptor implements Decryptor {
    // The server's RSA public key (2048 bits, X.509). The metrics stand-in holds the private key.
    private static final String SERVER_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtCk1tHDciQOByFbWmhyKUty+/zQw5vR0pzoDKiSZc5Tx"
            + "UV55eyw+XVpw1HoUrpBXMAgjc3FaYLma1qar7LViVKkr4onymX7tNsv74kaYIPbRH2niynpu7WMgCOSasOWbZmkL"
            + "YLZBLDatUu+v5q8p4bhQ2slINRstF14JurEV7bbEd1+zcHTEBgt2OIAET7d3Svzwwu7eXKDedL+9pKwOM8KA9TUH"
            + "3GJ3urF8V6jrDKulXOPoUckfKyya+FShdao754smrMS2G6iDDim/WRYvnLLw+TwrvOzfrafez6ii4kpq5mJVmX13"
            + "prx08nRuxJjjGWNj9ULm0WZYe5eBw4ZtRwIDAQAB";

    private final SecureRandom random = new SecureRandom();

    @NonNull
    @Override
    public EncryptionType getEncryptionType() {
        return EncryptionType.AES_RSA;
    }

    @Override
    public byte[] encrypt(byte[] data) throws IOException {
        try {
            // Bytes 0 to 15 are the AES-128 key and bytes 16 to 31 the CBC IV; both go to the
            // server in the RSA header.
            byte[] keyAndIv = new byte[32];
            random.nextBytes(keyAndIv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                    new IvParameterSpec(keyAndIv, 16, 16));
            // PKCS5 padding always adds 1 to 16 bytes: a 20-byte input gives a 32-byte body, and a
            // 16-byte input also gives 32.
            byte[] body = aes.doFinal(data);

            // The key is decoded and parsed on every call rather than cached.
            PublicKey serverKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, serverKey);
            // The header length equals the RSA modulus size, which lets the receiver split the
            // header from the body.
            byte[] header = rsa.doFinal(keyAndIv);

            byte[] result = new byte[header.length + body.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(body, 0, result, header.length, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            // Crypto failures leave as IOException, the one failure type the interface declares.
            throw new IOException(e);
        }
    }
}
