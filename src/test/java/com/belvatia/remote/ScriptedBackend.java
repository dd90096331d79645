package com.belvatia.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/** Test server on 127.0.0.1: canned JSON for GETs, an SSE stream fed line by line by the test. */
final class ScriptedBackend implements AutoCloseable {
    final HttpServer server;
    /** "METHOD path body" of every request, in arrival order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** data lines of the open stream, which stays open after them: the app stops reading at "[DONE]". */
    final BlockingQueue<String> stream = new LinkedBlockingQueue<>();
    volatile String health = "{\"status\":\"ok\",\"providers\":{\"ollama\":true},\"active_providers\":[\"ollama\"]}";
    volatile String models = "{\"models\":[]}";
    volatile int streamStatus = 200;
    volatile int toolStatus = 200;
    private int streams;

    ScriptedBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void events(String... lines) { stream.addAll(List.of(lines)); }

    /** Bodies of the requests whose line starts with the prefix, e.g. "POST /api/chat/stream". */
    List<String> bodies(String prefix) {
        List<String> out = new CopyOnWriteArrayList<>();
        for (String r : requests) if (r.startsWith(prefix + " ")) out.add(r.substring(r.indexOf(' ', prefix.length()) + 1));
        return out;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        requests.add(x.getRequestMethod() + " " + path + " "
                + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/api/health")) reply(x, 200, health);
        else if (path.equals("/api/models")) reply(x, 200, models);
        else if (path.startsWith("/api/tools/")) reply(x, toolStatus, toolStatus == 200 ? "{}" : "id inconnu");
        else if (streamStatus != 200) reply(x, streamStatus, "");
        else {
            int mine;
            synchronized (this) { mine = ++streams; }
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(": ouvert\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Only the newest stream takes lines, so a cancelled one cannot swallow the next turn's.
                for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                    String line;
                    synchronized (this) {
                        if (mine != streams) break;
                        line = stream.poll();
                    }
                    if (line == null) {
                        Thread.sleep(10);
                        continue;
                    }
                    out.write(("data: " + line + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (InterruptedException | IOException cancelled) {
                // the app closed the stream
            }
        }
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override public void close() { server.stop(0); }
}
