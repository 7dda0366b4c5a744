/*
 * A callback for a finished exchange: it receives the status code, body and headers and returns a
 * boolean result.
 */
package com.yandex.metrica.impl;

import java.util.List;
import java.util.Map;

/**
 * Interface for handling responses
 */
public interface ResponseHandler {

    boolean onResponse(int code, byte[] body, Map<String, List<String>> headers);

}
