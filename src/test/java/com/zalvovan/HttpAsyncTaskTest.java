/*
 * Runs HttpAsyncTask against a JDK HttpServer and records the raw query and body of each request.
 * The server answers a fixed JSON body with status 200, except on /missing, which gets 404. The
 * tests check GET query encoding, POST form bodies, passing on an HTTP error status, and the code
 * for a refused connection.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvovan.example.EmailAuthExample;
import com.zalvovan.network.HttpAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    private HttpServer server;
    private String base;
    private String seenQuery;
    private String seenBody;
    private final Object[] answer = new Object[2];

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port. base is built from the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenQuery = exchange.getRequestURI().getRawQuery();
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            byte[] bytes = "{\"resultCode\":200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Result call(String url, String method) {
        Map<String, String> params = new HashMap<>();
        // The space and the ampersand check form encoding: "a b&c" is sent as "a+b%26c".
        params.put("name", "a b&c");
        new HttpAsyncTask(url, method).execute(params, (result, body) -> {
            answer[0] = result;
            answer[1] = body;
        });
        // The callback can arrive on another thread, so the test polls until a result is set.
        EmailAuthExample.waitFor(() -> answer[0] != null);
        return (Result) answer[0];
    }

    @Test
    public void getSendsQueryAndAnswersTheJsonBody() {
        Result result = call(base + "/json", "GET");
        assertTrue(result.isSuccess());
        assertEquals("{\"resultCode\":200}", answer[1]);
        assertEquals("name=a+b%26c", seenQuery);
    }

    @Test
    public void postSendsAFormBody() {
        assertTrue(call(base + "/json", "POST").isSuccess());
        assertEquals("name=a+b%26c", seenBody);
        // POST sends the params only in the body and adds no query.
        assertEquals(null, seenQuery);
    }

    @Test
    public void httpErrorAnswersItsStatus() {
        Result result = call(base + "/missing", "GET");
        // An HTTP error status becomes both the result code and httpStatusCode.
        assertEquals(404, result.getCode());
        assertEquals(404, result.getHttpStatusCode());
    }

    @Test
    public void refusedConnectionIsNetworkUnavailable() {
        // With the server stopped, the connection is refused and the result code is 65539.
        server.stop(0);
        assertEquals(65539, call(base + "/json", "GET").getCode());
    }
}
