package com.dorrotix.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Replacement backend for the app (skeleton; routes follow). */
public final class BackendServer {
    private final HttpServer http;

    private BackendServer(HttpServer http) { this.http = http; }

    public static BackendServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            h.createContext("/", ex -> {
                byte[] b = "{\"status\":{\"respCode\":404,\"respMsg\":\"unknown path\"},\"body\":{}}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(b); }
            });
            h.start();
            return new BackendServer(h);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public String lastCode(String mobile, int type) { return null; }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("BackendServer at " + s.baseUrl());
    }
}
