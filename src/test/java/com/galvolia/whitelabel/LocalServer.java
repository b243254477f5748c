/*
 * Each request runs on a cached-pool thread and is counted per path, with " icy" appended when the
 * client sent Icy-MetaData: 1. Tests read these counts through count to assert how many fetches of
 * each kind happened. Streams send 16 zero bytes every 100 ms, each followed by a metadata block
 * when ICY was asked for and allowed. url builds addresses on the system-chosen port, and stop
 * shuts the server at once.
 */
package com.galvolia.whitelabel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The tests' HTTP server on 127.0.0.1: /file*, a small file; /live*, a stream (30 s at most); /icy, one with
 * ICY titles "Song n" when asked (n counts those asks); /notitle, ICY metadata with no title; else 404.
 */
public class LocalServer {
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            // merge returns the updated count, so n is 1 on the first request for this key; the
            // first ICY request to /icy gets "Song 1" and the second gets "Song 2".
            int n = requests.merge(path + (icy ? " icy" : ""), 1, Integer::sum);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/file")) {
                    exchange.sendResponseHeaders(200, 1000);
                    out.write(new byte[1000]);
                } else if (path.startsWith("/live") || path.equals("/icy") || path.equals("/notitle")) {
                    // /live never sends metadata even when a client asks, so it behaves as a plain
                    // stream.
                    icy &= !path.startsWith("/live");
                    if (icy) exchange.getResponseHeaders().add("icy-metaint", "16");
                    // A length of 0 selects chunked encoding, an open-ended body.
                    exchange.sendResponseHeaders(200, 0);
                    byte[] meta = (path.equals("/icy") ? "StreamTitle='Song " + n + "';" : "StreamUrl='';")
                            .getBytes(StandardCharsets.UTF_8);
                    // Builds one length byte L and then L * 16 zero-padded bytes. For
                    // "StreamTitle='Song 1';" (21 bytes), L = 21 / 16 + 1 = 2 and the array holds
                    // 21 / 16 * 16 + 17 = 33 bytes, which is 1 + 32.
                    byte[] block = Arrays.copyOf(new byte[] {(byte) (meta.length / 16 + 1)}, meta.length / 16 * 16 + 17);
                    System.arraycopy(meta, 0, block, 1, meta.length);
                    // 300 rounds of 100 ms bound a stream to about 30 seconds; a client that
                    // disconnects makes write throw, which ends the loop.
                    for (int i = 0; i < 300; i++) {
                        Thread.sleep(100);
                        out.write(new byte[16]);
                        if (icy) out.write(block);
                        out.flush();
                    }
                } else {
                    // -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        return requests.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
    }
}
