package com.g7e6.goods.network;

import android.os.Handler;
import android.os.Looper;

import com.g7e6.goods.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于 HttpURLConnection 的 JSON POST 请求，在后台线程执行
 */
public class HttpClient {

    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface Callback {
        void onSuccess(String response);

        /**
         * @param code HTTP 状态码，网络异常时为 -1
         */
        void onFailure(int code, String error);
    }

    /**
     * @param onMainThread 为 true 时在主线程回调
     */
    public static void post(final String url, final Map<String, String> headers, final String body,
                            final Callback callback, final boolean onMainThread) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                int code;
                String response;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    code = conn.getResponseCode();
                    InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                    response = readAll(in);
                } catch (Exception e) {
                    Logger.e("请求失败: " + url, e);
                    code = -1;
                    response = String.valueOf(e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                deliver(code, response, callback, onMainThread);
            }
        });
    }

    private static void deliver(final int code, final String response, final Callback callback,
                                boolean onMainThread) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (code >= 200 && code < 300) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(code, response);
                }
            }
        };
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            task.run();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
