// Stand-in for the metrics library's analytics server, which can't be had here: a local HTTP
// server at http://127.0.0.1:<port> that takes POST /report and POST /location, undoes the body
// pipeline (RSA-decrypts the AES key and IV with the private key matching the library's public
// key, AES-decrypts, gunzips), keeps the decoded bodies for the caller to read as the messages they
// carry, and answers 200 when the body decodes and 400 when it does not. It can be told to fail
// the next requests.
package standin;

import android.util.Base64;

import com.yandex.metrica.impl.attributes.ProtoMessage;
import com.yandex.metrica.impl.attributes.RequestProto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MetricsServer {
    // The private half of the key pair whose public half is in DefaultDecryptor (PKCS#8).
    private static final String PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC0KTW0cNyJA4HIVtaaHIpS3L7/NDDm9HSnOgMq"
            + "JJlzlPFRXnl7LD5dWnDUehSukFcwCCNzcVpguZrWpqvstWJUqSviifKZfu02y/viRpgg9tEfaeLKem7tYyAI5Jqw"
            + "5ZtmaQtgtkEsNq1S76/mrynhuFDayUg1Gy0XXgm6sRXttsR3X7NwdMQGC3Y4gARPt3dK/PDC7t5coN50v72krA4z"
            + "woD1NQfcYne6sXxXqOsMq6Vc4+hRyR8rLJr4VKF1qjvniyasxLYbqIMOKb9ZFi+csvD5PCu87N+tp97PqKLiSmrm"
            + "YlWZfXemvHTydG7EmOMZY2P1QubRZlh7l4HDhm1HAgMBAAECggEABbJL4J6BvdKFKjV8tNDBAU+57LQ7KGi2vr1G"
            + "pL176jvdlkoOo0aWp9L+2ekMrSkizwHJRSwvXfstM/flj1pI3ds5G2eearYPTOB0RwceZkrUX+u0LQ/9k+n124u6"
            + "GTlmIxdtMavX/n+xr66k32SbrJrSvtttOg8K61mg1+zwTMM63DKH3hxdjW5GOKqJBYQEGEJNRLoy4D3hxP6yE22X"
            + "MN9B7DerWpXb0pVdhDnLkKjaAxFMjT9Pvn+R1MIPkzS7hKRDhIaMoI8lKbN3jb1Mrz+DmobkxCvApnnhU3IhE9S9"
            + "ZE3oEdXXbGiZKngd15aKAvFkfPrFPSrTvS7CifLu+QKBgQDgYC64DEPMvquhJgpktHFdX3/wMa/ONbJ0Wy0JRaFa"
            + "tlbhJtPtWVnGgTm0k9ZbcHnne8nOsLqbWxv8ZEVFN/I41yizprUKx5c/+rOKLC7sz3pOYAatHTqhGtwvO0WsFMOE"
            + "19VeBFiwIFTJK7PdKMZiHLOqh2/V6Z4tvai1WJZ8DQKBgQDNjbE1bOi8jFsbTLn0f0ASOfYhRvc2MoyeX2PTHhN+"
            + "rlxt76Mm1ZtPDeJoau8TP3Ax3mt2F96uYiyZANaQltPRYRukHq/VJUxsNY4eS4KSnXX0QOPyUtbu6UH2hosTH4fi"
            + "WF26gvHfokXfoVWFEZuaRyfs0z5lPdtHIViCWrH1owKBgQDFZ3nTDV9dNGeVyP0d6q9OgiXychSFrTKLMmhmHu+9"
            + "+mxnfJy51oGopqrZV7QhEMz/vyYnBc+3vSnbHXDgXD9siMfTfxkLGdzVOkFZkFPcnxGxAMT+65dYhGQx3ckHg+Ec"
            + "8DNVmydYFanir+N38VbQnQXpQ20+W2KCRbm3ivAixQKBgE9OHJG1PDIKoNfuiUwokEq37Bs4qwZRCGnN+dCpKPJW"
            + "STjtHPBNt4cPn0uT/jtZ3WqQGrvMR9DV9cjuRtowJvcAVU7DvCkrI8oX+4X6shzo/WpIYunKRjyU6Cs6C4xMPPv6"
            + "BeeAv9r9W6IFN96IRZWHYIMBmXAsJl7SIbjhTwmrAoGBALY3KdFwbv7c1D1gHu8AbkJh0cbVk2UYDjhkWSn4mGNx"
            + "iGprLA4q4lcRA56QsAz/3RvCOX+MI4nYqqLBnD/h30BoJkh526yLTjUitLaRToB0ym8w/T9Q3fCAYNPwUYMcMeBX"
            + "l9cCKmwmNKB77Ncx5CrLN9ltjKtx9bm4sh8Hv58f";

    /** One request that decoded: its path, its query and the original (decoded) body. */
    public static class Received {
        public final String path;
        public final String query;
        // The message bytes as the library made them: RequestProto.Report for /report,
        // RequestProto.Builder for /location.
        public final byte[] body;

        Received(String path, String query, byte[] body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public RequestProto.Report report() throws IOException {
            return ProtoMessage.mergeFrom(new RequestProto.Report(), body);
        }

        public RequestProto.Builder location() throws IOException {
            return ProtoMessage.mergeFrom(new RequestProto.Builder(), body);
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<Received>();
    private int failCount;
    private int failCode;

    public MetricsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                int code;
                synchronized (MetricsServer.this) {
                    if (failCount > 0) {
                        failCount--;
                        code = failCode;
                    } else {
                        byte[] decoded = decode(body);
                        code = decoded == null ? 400 : 200;
                        if (decoded != null) {
                            received.add(new Received(exchange.getRequestURI().getPath(),
                                    exchange.getRequestURI().getRawQuery(), decoded));
                        }
                    }
                }
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        };
        server.createContext("/report", handler);
        server.createContext("/location", handler);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next {@code count} requests are answered with {@code code} and not kept. */
    public synchronized void failNext(int count, int code) {
        failCount = count;
        failCode = code;
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }

    public void stop() {
        server.stop(0);
    }

    // null when the body does not decode.
    private static byte[] decode(byte[] body) {
        try {
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
            int headerLength = (key.getModulus().bitLength() + 7) / 8;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] keyAndIv = rsa.doFinal(Arrays.copyOf(body, headerLength));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                    new IvParameterSpec(keyAndIv, 16, 16));
            byte[] gzipped = aes.doFinal(body, headerLength, body.length - headerLength);
            return readAll(new GZIPInputStream(new ByteArrayInputStream(gzipped)));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }
}
