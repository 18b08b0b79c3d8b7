package com.cyteLin.notify;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP client of the app. Replies reach the handler on the main thread.
 *
 * A relative action ("&a=...") is sent to the app API at BASE_URL. The system property
 * "wespeed.server" (e.g. "http://127.0.0.1:8080"), when set, replaces the scheme and host of
 * every URL the app requests, here and, through a URL handler, in every HttpURLConnection the
 * app or its image loaders open.
 */
public class HttpClient2 {

    public static final String BASE_URL = "https://api.roadalert.example/index.php?c=api&av=5";
    public static final String SERVER_PROPERTY = "wespeed.server";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    static {
        if (server() != null) {
            try {
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(resolve(u.toString())).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // set once per process
            }
        }
    }

    /** Sets up the network layer at start, so the server setting covers every connection. */
    public static void init() {
    }

    private static String server() {
        String s = System.getProperty(SERVER_PROPERTY);
        return s == null || s.isEmpty() ? null : s;
    }

    /** The URL a request really goes to. */
    public static String resolve(String url) {
        if (url.startsWith("&")) {
            url = BASE_URL + url;
        }
        String server = server();
        return server == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/?#]+", server);
    }

    /** GET without params, POST (form or, with files, multipart) with them. */
    public static void send(final String url, final RequestParams params, final JsonResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(resolve(url)).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    if (params != null) {
                        write(c, params);
                    }
                    code = c.getResponseCode();
                    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                    body = in == null ? "" : read(in);
                } catch (Throwable t) {
                    error = t;
                }
                final int status = code;
                final String text = body;
                final Throwable failure = error != null ? error
                        : (status < 200 || status >= 300 ? new IOException("HTTP " + status) : null);
                main.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        Object parsed = null;
                        try {
                            parsed = handler.parseResponse(text, failure != null);
                        } catch (Throwable ignored) {
                        }
                        if (failure == null) {
                            handler.onSuccess(status, new Header[0], text, parsed);
                        } else {
                            handler.onFailure(status, new Header[0], failure, text, parsed);
                        }
                    }
                });
            }
        });
    }

    private static void write(HttpURLConnection c, RequestParams params) throws IOException {
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        if (params.files.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.fields.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String boundary = "----wespeed" + System.nanoTime();
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            for (Map.Entry<String, String> e : params.fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, File> e : params.files.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(e.getValue().toPath()));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
