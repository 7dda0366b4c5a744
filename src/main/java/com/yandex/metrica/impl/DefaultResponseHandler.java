/*
 * Accepts a response only when the status is exactly 200; the body and headers are ignored.
 */
package com.yandex.metrica.impl;

import java.util.List;
import java.util.Map;

public class DefaultResponseHandler implements ResponseHandler {

    @Override
    public boolean onResponse(int code, byte[] body, Map<String, List<String>> headers) {
        return code == 200;
    }
}
