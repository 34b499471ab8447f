/*
 * Sends blocking HTTP requests to the SDK backend and turns the outcome into a value or a
 * ServerError, never throwing. The base address comes from IxlavikConfig.apiBaseUrl and the
 * User-Agent from IxlavikCache, both read at call time. The shared pool is handed out for callers
 * that want to run such requests off their own thread.
 */
package com.ixlavik.lib.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the SDK's backend at {@link IxlavikConfig#apiBaseUrl}.
 */
public class RequestExecutor {

    private static final String TAG = "RequestExecutor";
    /**
     * At most three tasks run at once; more wait in the pool's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    public static ExecutorService getThreadPoolExecutor() {
        return sExecutor;
    }

    /**
     * Sends params form-encoded to apiBaseUrl + api and waits for the answer. Returns the body as a
     * String, or parsed into resultType when one is given; a failure gives a ServerError.
     * flags is kept for the callers' form of this call; no flag changes the request here.
     */
    public static Object makeBlockRequest(String method, String api, HashMap<String, Object> params,
                                          int flags, Class<?> resultType) {
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Null values are skipped, so such keys are not sent; keys are not encoded.
                    // Example: {a:"x y", b:null} gives "a=x+y".
                    if (entry.getValue() != null) {
                        form.append(form.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                }
            }
            boolean get = "GET".equalsIgnoreCase(method);
            // GET puts the form in the query, e.g. apiBaseUrl + api + "?a=x+y"; other methods send
            // it as the body below.
            URL url = new URL(IxlavikConfig.apiBaseUrl + api + (get && form.length() > 0 ? "?" + form : ""));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Skipped when the cache does not exist yet or initUserAgent has not run.
            if (IxlavikCache.get() != null && IxlavikCache.get().getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", IxlavikCache.get().getUserAgent());
            }
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits, up to the timeouts, for the status.
            int code = conn.getResponseCode();
            // Error statuses are read from getErrorStream because getInputStream throws for them;
            // a null stream becomes "" in read.
            String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            conn.disconnect();
            if (code >= 400) {
                String message = body;
                try {
                    // A JSON body with error_msg gives that text, e.g. status 400 with
                    // {"error_msg":"bad sign"} gives ServerError(400, "bad sign").
                    message = new Gson().fromJson(body, JsonObject.class).get("error_msg").getAsString();
                } catch (Exception e) {
                    // not a JSON error: the body is the message
                }
                return new ServerError(code, message);
            }
            // Callers must check instanceof ServerError first, since success and failure share the
            // Object return.
            return resultType == null ? body : new Gson().fromJson(body, resultType);
        } catch (Exception e) {
            LogUtil.e(TAG, api + " failed: " + e);
            // Covers network failures, timeouts, and a 2xx or 3xx body that Gson can't turn into
            // resultType; -1 marks that no usable answer came.
            return new ServerError(-1, String.valueOf(e));
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded only after all bytes are read, so multibyte characters split across buffer reads
        // stay whole.
        return out.toString("UTF-8");
    }
}
