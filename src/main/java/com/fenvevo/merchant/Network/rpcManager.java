/*
 * Turns an action into bytes on the caller's thread, then hands the bytes to one daemon worker
 * that posts them in the order they were submitted. Any failure in writing the JSON, connecting or
 * reading the status is logged and the action is lost. Nothing is retried or reported back to the
 * caller.
 */
package com.fenvevo.merchant.Network;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts actions to the backend at CoreState.getApiBaseUrl(), one at a time, off the calling thread.
 * A failed post is logged and dropped.
 */
public class rpcManager {
    private static final rpcManager sInstance = new rpcManager();

    /**
     * A single worker keeps posts in order; as a daemon thread, it never keeps the process alive
     * while a post waits.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "rpcManager");
        thread.setDaemon(true);
        return thread;
    });

    public static rpcManager Instance() {
        return sInstance;
    }

    public void postAction(final rpcActions.rpcAction action) {
        // The URL and body are fixed at this point, so later changes to the action or the
        // environment do not alter a queued post.
        final String url = CoreState.getApiBaseUrl();
        final byte[] body;
        try {
            body = action.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.e("Could not write action", e);
            return;
        }
        mExecutor.execute(() -> post(url, body));
    }

    private static void post(String url, byte[] body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Declares the exact body size, so the body streams out instead of being buffered
                // by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                final int code = connection.getResponseCode();
                // Any status of 300 or more is only logged; the action is not sent again.
                if (code >= 300) {
                    Log.e("Backend refused action: HTTP " + code);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("Could not post action to " + url, e);
        }
    }
}
