/*
 * Holds the state of one HTTP request across its attempts: a list of host URLs walked by urlIndex,
 * the method, headers and body to send, and the response code, body and headers recorded
 * afterwards. prepare selects the next host and builds the URL through the subclass's
 * appendQueryParams hook. hasMoreUrls decides whether another host may be tried, using the retries
 * flag, the last response code and the hosts left. Success has three states: it stays unset until
 * setSuccessful is called, and hasResult and isSuccessful read it.
 */
package com.yandex.metrica.impl;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.yandex.metrica.impl.attributes.RequestConfig;
import com.yandex.metrica.impl.attributes.RequestConfigBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Network request
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public abstract class NetworkRequest {
    protected String url;
    private List<String> urls;
    // 1 is the default method code, and setRequestBody is the only shown code that changes it.
    protected int httpMethod = 1;
    protected final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    protected byte[] requestBody;
    protected int responseCode;
    // -1 means no URL is chosen yet. prepare() moves it to 0. With 3 URLs, hasMoreUrls() is true
    // at indices 0 and 1 and false at 2; it is also false after a 400 or a 500 response.
    protected int urlIndex = -1;
    protected byte[] responseBody;
    protected Map<String, List<String>> responseHeaders;
    private boolean retriesDisabled;
    // Null until setSuccessful is called; hasResult reports whether that has happened.
    @Nullable
    private Boolean successFlag;
    @Nullable
    private Long timestamp;

    protected abstract void appendQueryParams(Uri.Builder uriBuilder);

    // nextUrl must come first: buildUrl reads urls[urlIndex], and at -1 that throws. setHosts must
    // have been called before, or getCurrentUrl fails on a null list.
    public void prepare() {
        nextUrl();
        buildUrl();
    }

    public void onStart() {
    }

    /**
     * Hook that allows to modify URL (For example, add uri params)
     */
    protected void buildUrl() {
        // getCurrentUrl reads urls at urlIndex, so the URL is built from whichever host nextUrl
        // last selected, and subclass parameters are added before the result is stored in url.
        Uri.Builder builder = Uri.parse(getCurrentUrl()).buildUpon();
        appendQueryParams(builder);
        setUrl(builder.build().toString());
    }

    /**
     * Hook that is called after response
     */
    public void onFinish() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(byte[] requestBody) {
        // Setting any body, even null, switches httpMethod to 2.
        this.httpMethod = 2;
        this.requestBody = requestBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    @NonNull
    public String getRequestName() {
        return getClass().getName();
    }

    public @NonNull RequestConfig getRequestConfig() {
        // Reads url at call time, so a call before prepare gets whatever url holds then, which is
        // null by default.
        return new RequestConfigBuilder().withUrl(getUrl());
    }

    public abstract boolean shouldRetry();

    public void setHosts(List<String> urls) {
        this.urls = urls;
    }

    public abstract boolean handleResponse();

    public boolean isHighPriority() {
        return false;
    }

    protected boolean isBadRequest() {
        return getResponseCode() == 400;
    }

    protected boolean isRetriableCode(int code) {
        // Both 400 and 500 stop the host walk; any other code lets hasMoreUrls go on, including 0
        // when no response has been recorded.
        return code != 400 && code != 500;
    }

    public long getRetryDelay() {
        return 0;
    }

    public int getUrlIndex() {
        return urlIndex;
    }

    protected String getCurrentUrl() {
        return urls.get(getUrlIndex());
    }

    public List<String> getHosts() {
        return urls;
    }

    public boolean hasMoreUrls() {
        // urls is read only when the first two checks pass. Example: with 2 hosts and a 503 at
        // index 0, retries are on, 503 is retriable and 0+1<2, so the result is true; at index 1
        // the same code gives false.
        return !isRetriesDisabled() && isRetriableCode(getResponseCode()) && getUrlIndex() + 1 < urls.size();
    }

    @VisibleForTesting
    public void nextUrl() {
        // There is no upper bound check: stepping past the last host makes getCurrentUrl fail on
        // the list index.
        ++urlIndex;
    }

    public String booleanToString(Boolean flag) {
        // Null gives an empty string, true gives "1" and false gives "0".
        return flag == null ? "" : (flag ? "1" : "0");
    }

    public boolean isRetriesDisabled() {
        return retriesDisabled;
    }

    public void setSuccessful(boolean successful) {
        this.successFlag = successful;
    }

    public boolean isSuccessful() {
        // Returns false both when no result is recorded and when the result was false; use
        // hasResult to tell the two apart.
        return successFlag != null && successFlag;
    }

    public boolean hasResult() {
        return successFlag != null;
    }

    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@Nullable Long timestamp) {
        this.timestamp = timestamp;
    }

    public void putHeader(@NonNull String key, @NonNull String... header) {
        // Replaces any earlier values under the key instead of appending. The list is backed by
        // the varargs array and has a fixed size, as Arrays.asList lists do.
        headers.put(key, Arrays.asList(header));
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
