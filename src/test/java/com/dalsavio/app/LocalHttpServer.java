/*
 * Serves test downloads from an in-process com.sun HttpServer whose handlers run on a cached
 * thread pool, so the several ranged requests of one download are answered at the same time. serve
 * registers one context per path, with answer as its handler. hold and release swap the volatile
 * offset and latch that every running answer reads. stop releases first, so no handler is left
 * blocked on the latch when the server and pool shut down.
 */
package com.dalsavio.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: an HTTP server on 127.0.0.1 (a free port) serving given bytes at a path, in one of
 * three modes: RANGE honours Range (206, Content-Range, Accept-Ranges), WHOLE always sends the
 * whole body with 200, ERROR answers 500. Last-Modified never changes. hold(offset) stops every
 * body at that file offset (after its first byte) until release(). ranges logs each Range asked.
 */
public class LocalHttpServer {
    public static final int RANGE = 0;
    public static final int WHOLE = 1;
    public static final int ERROR = 2;
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Long.MAX_VALUE means no hold: Math.min in answer then always picks the range end.
     */
    private volatile long holdAt = Long.MAX_VALUE;
    /**
     * A zero-count latch lets await return at once. hold replaces it with a new one-count latch,
     * so a hold after a release blocks new bodies again.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public LocalHttpServer() throws IOException {
        // Port 0 asks the system for a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves body at path and returns its address. */
    public String serve(String path, byte[] body, int mode) {
        server.createContext(path, exchange -> answer(exchange, body, mode));
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The latch is set before the offset. A handler that reads the new offset then also reads the
     * new latch, since it reads gate only later.
     */
    public void hold(long offset) {
        gate = new CountDownLatch(1);
        holdAt = offset;
    }

    /**
     * The offset is cleared before the latch opens, so bodies begun from now on are not held.
     */
    public void release() {
        holdAt = Long.MAX_VALUE;
        gate.countDown();
    }

    public void stop() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange, byte[] body, int mode) throws IOException {
        int from = 0;
        int to = body.length - 1;
        int status = mode == ERROR ? 500 : 200;
        exchange.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // Only the first bytes= range is used. An open end such as bytes=100- keeps to at the last
        // byte, and an end past the file is clamped. Example: a 7-byte body with bytes=2-3 gives
        // from 2, to 3, status 206 and Content-Range bytes 2-3/7.
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (mode == RANGE && matcher.find()) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(matcher.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // The length is always the exact slice size, in ERROR mode as well, which still sends the
        // body, with status 500.
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Split point: at least one byte always goes out before the hold, and at most to + 1,
            // which means no hold. Example with hold(99999): range 0-99999 gives held 99999, so
            // only the last byte waits. Range 100000-199999 gives max(100001, 99999) = 100001: one
            // byte, then the wait.
            int held = (int) Math.max(from + 1, Math.min(holdAt, to + 1));
            out.write(body, from, held - from);
            out.flush();
            if (held <= to) {
                gate.await();
                out.write(body, held, to + 1 - held);
            }
        } catch (InterruptedException e) {
            // shutdownNow interrupts handlers still waiting; the flag is restored and the
            // cut-short response is closed in finally.
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }
}
