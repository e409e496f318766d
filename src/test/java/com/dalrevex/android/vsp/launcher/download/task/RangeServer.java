/*
 * Serves a seeded random 300 KiB body over HTTP on a loopback port and records each request's
 * Range header. A Range request gets 206 from the asked offset and any other request gets 200.
 * After hold, responses pause at a byte offset until release, so a download can be caught midway.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: serves one body on 127.0.0.1, honours "Range: bytes=N-" (or ignores it), and can hold a response. */
final class RangeServer implements AutoCloseable {
    final byte[] body = new byte[300 * 1024];
    /**
     * Written on server threads and read by the test; an absent header is stored as the string
     * "null".
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    // a response stops after byte holdAt until gate opens
    private volatile int holdAt = -1;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    // answer every request with the whole body and 200
    volatile boolean ignoreRange;

    RangeServer(long seed) throws IOException {
        new Random(seed).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void hold(int at) {
        // The gate is set before holdAt, so a handler that reads the new holdAt also sees the new
        // gate.
        gate = new CountDownLatch(1);
        holdAt = at;
    }

    void release() {
        gate.countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        if (ignoreRange) {
            range = null;
        }
        // For example "bytes=1024-" gives start 1024 and Content-Range "bytes 1024-307199/307200".
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            int hold = holdAt;
            CountDownLatch waitFor = gate;
            // With hold(1000) and start 0, bytes 0 to 999 are flushed, then the handler waits at
            // most 20 seconds. A request resuming at or past 1000 never waits, and neither does
            // any request under the default -1.
            if (start < hold) {
                out.write(body, start, hold - start);
                out.flush();
                waitFor.await(20, TimeUnit.SECONDS);
                start = hold;
            }
            out.write(body, start, body.length - start);
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
        exchange.close();
    }

    @Override
    public void close() {
        // Opening the gate first lets a paused handler finish instead of waiting out its 20
        // seconds.
        release();
        server.stop(0);
    }
}
