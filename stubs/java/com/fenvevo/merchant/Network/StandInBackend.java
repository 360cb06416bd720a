// Stand-in for the merchant backend: an HTTP server on 127.0.0.1 that records every request rpcManager sends.
package com.fenvevo.merchant.Network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Answers every request 200 with {} and keeps it (method, path, body) for takeRequest.
 * Run: java com.fenvevo.merchant.Network.StandInBackend [port] prints each request it gets.
 */
public final class StandInBackend {

    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final HttpServer mServer;
    private final BlockingQueue<Request> mRequests = new LinkedBlockingQueue<>();

    private StandInBackend(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::record);
    }

    /**
     * @param port 0 for any free port
     */
    public static StandInBackend start(int port) throws IOException {
        final StandInBackend backend = new StandInBackend(port);
        backend.mServer.start();
        return backend;
    }

    /**
     * The base URL to give as the fenvevo.backend.url setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * @return the oldest request not taken yet, or null when none came within the time
     */
    public Request takeRequest(long timeoutMillis) throws InterruptedException {
        return mRequests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void record(HttpExchange exchange) throws IOException {
        final String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        mRequests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body));
        final byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws Exception {
        final StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend stand-in at " + backend.getUrl());
        while (true) {
            final Request request = backend.takeRequest(Long.MAX_VALUE);
            System.out.println(request);
        }
    }
}
