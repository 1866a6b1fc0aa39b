/*
 * Runs every network call as a task on RealTimeThreadPool. handshakeToServer posts an empty body
 * and keeps the pending reply as a Future, and secureSendDataToServer captures that Future when it
 * is called, waits on it inside its task, and posts its own data with the session text as a
 * header. post is the one HTTP routine both use: a JSON POST with 20-second timeouts that treats
 * any status other than 200 as failure.
 */
package com.selroza.securehttp;

import android.content.Context;

import com.selroza.dns.RealTimeThreadPool;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Posts the library's requests to its servers on the shared pool. A handshake gets a session
 * from the server; every later request of this handler carries it in the "Session" header.
 */
public class SecureHttpHandler {
    private static final String TAG = "SecureHttpHandler";
    public static final String SUCCESS = "00000";
    public static final String NET_ERROR = "10001";
    /**
     * Used as both the connect and the read timeout, so a single request can take about 40 s
     * before it fails.
     */
    private static final int TIME_OUT = 20 * 1000;

    public interface secureHttpRetCallback {
        void getResultMessage(JDJRResultMessage resultMessage);
    }

    /**
     * The server's answer to the latest handshake, null before any; requests wait for it.
     */
    private volatile Future<byte[]> mSession;

    /**
     * The context is not kept, so a handler holds only its session.
     */
    public SecureHttpHandler(Context context) {
    }

    /**
     * Posts the handshake off the caller's thread; requests sent after this call wait for its
     * answer, and fail with its failure.
     */
    public void handshakeToServer(final String url) {
        // The handshake sends an empty body with no Session header.
        FutureTask<byte[]> task = new FutureTask<>(() -> post(url, null, new byte[0]));
        // Set before execute, so a send made right after this call already sees the new Future;
        // volatile makes the write visible to pool threads.
        mSession = task;
        RealTimeThreadPool.getInstance().execute(task);
    }

    /**
     * Posts data to url off the caller's thread and calls back there with the reply body and
     * "00000", or with the failure's text and NET_ERROR.
     */
    public void secureSendDataToServer(final String data, final String url,
            final secureHttpRetCallback callback) {
        // Captured now rather than inside the task, so this request uses the handshake started
        // before it, even if a later handshake replaces mSession.
        final Future<byte[]> session = mSession;
        RealTimeThreadPool.getInstance().execute(() -> {
            JDJRResultMessage message;
            try {
                // get() blocks this pool thread until the handshake finishes, with no timeout of
                // its own; a failed handshake throws ExecutionException here, and this request is
                // never sent.
                String sessionId = session == null ? null : new String(session.get(), "UTF-8");
                message = new JDJRResultMessage(post(url, sessionId, data.getBytes("UTF-8")), SUCCESS);
            } catch (Exception e) {
                // Unwraps the handshake failure so the log and the message show the real cause,
                // such as an IOException reading "HTTP 500 from ...", instead of the wrapper.
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                LorasLogUtil.e(TAG, "request to " + url + " failed: " + cause);
                message = new JDJRResultMessage(String.valueOf(cause).getBytes(), NET_ERROR);
            }
            // Runs once per send, on the pool thread, whether the request worked or not.
            callback.getResultMessage(message);
        });
    }

    private static byte[] post(String url, String session, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            // With doOutput set, getOutputStream sends the body, and the stream is closed before
            // the status is read.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (session != null) {
                conn.setRequestProperty("Session", session);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            // Any reply other than 200, other 2xx codes included, is treated as failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until -1 marks the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
