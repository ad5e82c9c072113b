/*
 * Runs one HTTP request on a shared thread pool and posts the outcome back to the main looper.
 * execute captures a main-thread Handler and runs request on a worker. request builds the URL or
 * form body with encode, applies the headers and timeouts, and fills a one-element Result array;
 * the posted runnable then reads that array along with the returned body. Headers must be added
 * before execute, because the worker reads the same header map.
 */
package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request, made off the main thread. GET sends the parameters as the query string,
 * other methods as a form body. The listener gets the answer on the main thread: success with
 * the body, 65539 when the server can't be reached, 65540 on a timeout, or the HTTP status
 * with its message and body.
 */
public class HttpAsyncTask {
    private static final String TAG = HttpAsyncTask.class.getName();
    /**
     * Applies separately to connecting and to reading. A stalled server can take up to 15 s + 15 s
     * = 30 s before 65540 is answered.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A cached pool reuses an idle thread or starts a new one for each execute, with no upper
     * bound; all tasks share it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final String url;
    private final String method;
    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void execute(final Map<String, String> params, final HttpAsyncTaskListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The array is an out-parameter, so one call can hand back both the Result and the
                // body. request fills it on each path that returns.
                final Result[] result = new Result[1];
                final String body = request(params, result);
                // The listener runs on the main thread, whichever worker made the request.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onReceive(result[0], body);
                        }
                    }
                });
            }
        });
    }

    private String request(Map<String, String> params, Result[] result) {
        String query = encode(params);
        HttpURLConnection connection = null;
        try {
            boolean isGet = "GET".equalsIgnoreCase(method);
            String target = url;
            if (isGet && !query.isEmpty()) {
                target += (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are not sent.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Every non-GET method sends the encoded parameters as the form body, even when the
            // query is empty.
            if (!isGet) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                result[0] = new Result(0, "Success");
                return read(connection.getInputStream());
            }
            // Example: a 404 gives Result(404, "HTTP 404 Not Found"), and the body comes from the
            // error stream, which may be null.
            result[0] = new Result(status, "HTTP " + status + " " + connection.getResponseMessage());
            return read(connection.getErrorStream());
        } catch (SocketTimeoutException e) {
            Log.w(TAG, url + ": " + e);
            result[0] = new Result(65540, "network timeout");
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            result[0] = new Result(65539, "network unavailable");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a network failure, so those answers carry a null body.
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value drops the whole pair, key included. For example, {a:"x y", b:null}
                // encodes to "a=x+y".
                if (param.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this branch is not reached in
            // practice.
            e.printStackTrace();
        }
        return builder.toString();
    }
}
