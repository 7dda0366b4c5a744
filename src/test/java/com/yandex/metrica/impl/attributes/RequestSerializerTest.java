/*
 * Checks the JSON that RequestSerializer makes for a provided HTTP request and for its result. For
 * a result the JSON carries the request id and URL, the status and network type in lower case, and
 * a Base64 body. The error body replaces an empty body. Headers keep at most ten values each, with
 * empty values dropped and long ones cut to 100 characters. Null code, headers and exception leave
 * their keys out.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import android.util.Base64;

import com.yandex.metrica.impl.NetworkState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestSerializerTest {

    private final RequestSerializer serializer = new RequestSerializer();
    /**
     * One request shared by both tests, with id "r1".
     */
    private final ProvidedRequests.Http.Request request = new ProvidedRequests.Http.Request("r1", "http://127.0.0.1/a");

    @Test
    public void serializesRequestAndResult() throws Exception {
        assertEquals("r1", new JSONObject(serializer.serializeRequest(request)).getString("id"));

        List<String> values = new ArrayList<String>();
        // new char[150] is all '\0', so the replace gives 150 'x' characters, longer than the 100
        // kept.
        values.add(new String(new char[150]).replace('\0', 'x'));
        values.add("");
        // Adds v2 to v11, for twelve values in all.
        for (int i = 2; i < 12; i++) {
            values.add("v" + i);
        }
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("X-Long", values);
        // A header with no values is left out of the JSON entirely.
        headers.put("X-None", Collections.<String>emptyList());
        JSONObject json = new JSONObject(serializer.serializeResult(new ProvidedRequests.Http.Result(request,
                ProvidedRequests.Http.Result.Status.COMPLETE, 200, "body".getBytes(), "error body".getBytes(),
                headers, new IllegalStateException("broken"), NetworkState.Type.WIFI)));

        assertEquals("r1", json.getString("id"));
        assertEquals("http://127.0.0.1/a", json.getString("url"));
        assertEquals("complete", json.getString("status"));
        assertEquals(200, json.getInt("code"));
        assertEquals("body", new String(Base64.decode(json.getString("body"), Base64.DEFAULT)));
        String[] sent = json.getJSONObject("headers").getString("X-Long").split(",");
        // ten values kept, the empty one dropped, the long one cut to 100 characters
        assertEquals(9, sent.length);
        assertEquals(100, sent[0].length());
        // The first ten values are the long one, "", and v2 to v9. Dropping "" leaves nine, so
        // index 8 is v9, and v10 and v11 are beyond the ten.
        assertEquals("v9", sent[8]);
        assertFalse(json.getJSONObject("headers").has("X-None"));
        // The error starts with the exception's toString and a line break, which the stack trace
        // follows.
        assertTrue(json.getString("error").startsWith("java.lang.IllegalStateException: broken\n"));
        assertEquals("wifi", json.getString("network_type"));
    }

    @Test
    public void errorBodyStandsInForAnEmptyBodyAndMissingValuesAreLeftOut() throws Exception {
        // The body is empty, so the error body is sent in its place. The null code, headers and
        // exception leave those keys out.
        JSONObject json = new JSONObject(serializer.serializeResult(new ProvidedRequests.Http.Result(request,
                ProvidedRequests.Http.Result.Status.OFFLINE, null, new byte[0], "error body".getBytes(),
                null, null, NetworkState.Type.OFFLINE)));

        assertEquals("offline", json.getString("status"));
        assertEquals("error body", new String(Base64.decode(json.getString("body"), Base64.DEFAULT)));
        assertFalse(json.has("code") || json.has("headers") || json.has("error"));
        assertEquals("offline", json.getString("network_type"));
    }
}
