/*
 * Adds compression, encryption and timestamping to a BaseRequest. prepare runs the base
 * preparation and then stamps the request with the injected clock's current time.
 * setEncryptedRequestBody compresses and then encrypts a payload before storing it as the body.
 * After the base class has handled a response, subclasses get onResponse for a success or for a
 * 400, so a rejected request is still reported to them.
 */
package com.yandex.metrica.impl;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.Clock;
import com.yandex.metrica.impl.attributes.Decryptor;
import com.yandex.metrica.impl.attributes.DefaultDecryptor;
import com.yandex.metrica.impl.attributes.EncryptionType;
import com.yandex.metrica.impl.attributes.Encryptor;
import com.yandex.metrica.impl.attributes.TimeProvider;

import java.io.IOException;

/**
 * Request with Encryption
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public abstract class EncryptedRequest extends BaseRequest {
    @NonNull
    private final Decryptor decryptor;
    @NonNull
    private final Encryptor encryptor;
    @NonNull
    private final TimeProvider clock;

    public EncryptedRequest() {
        // Wires default collaborators for the response handler, decryptor, encryptor and clock;
        // the four-argument form lets callers inject their own.
        this(new DefaultResponseHandler(), new DefaultDecryptor(), new Encryptor(), new Clock());
    }

    public EncryptedRequest(@NonNull ResponseHandler responseHandler,
                            @NonNull Decryptor decryptor,
                            @NonNull Encryptor encryptor,
                            @NonNull TimeProvider clock) {
        super(responseHandler);
        this.decryptor = decryptor;
        this.encryptor = encryptor;
        this.clock = clock;
    }

    @Override
    public void prepare() {
        super.prepare();
        // Each prepare call overwrites the timestamp with the clock's current time.
        updateTimestamp();
    }

    protected void updateTimestamp() {
        setTimestamp(clock.currentTimeMillis());
    }

    @Override
    public boolean handleResponse() {
        boolean success = super.handleResponse();

        // A 400 also reaches onResponse, but the method still returns false, so callers that retry
        // on failure still treat it as unsuccessful.
        if (success || isBadRequest()) {
            onResponse();
        }

        return success;
    }

    @Override
    protected void appendQueryParams(Uri.Builder uriBuilder) {
        // Only AES_RSA adds encrypted_request=1 to the URL; any other encryption type leaves the
        // query unchanged.
        if (decryptor.getEncryptionType() == EncryptionType.AES_RSA) {
            uriBuilder.appendQueryParameter("encrypted_request", "1");
        }
    }

    // Compresses, then encrypts. A null from either step, or an IOException, returns false and
    // leaves the request body unchanged. On success the result goes through setRequestBody, which
    // also sets httpMethod to 2.
    public boolean setEncryptedRequestBody(@NonNull byte[] data) {
        byte[] body;
        try {
            body = encryptor.compress(data);
            if (null != body) {
                body = decryptor.encrypt(body);
                if (null != body) {
                    setRequestBody(body);
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    @Override
    public void setRequestBody(byte[] body) {
        super.setRequestBody(body);
    }

    @Override
    protected boolean isBadRequest() {
        // The same rule as NetworkRequest.isBadRequest: only status 400 counts.
        return getResponseCode() == 400;
    }

    protected abstract void onResponse();
}
