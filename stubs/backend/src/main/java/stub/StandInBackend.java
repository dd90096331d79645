/*
 * STAND-IN for the agent backend that the app is a remote for. The real backend is an LLM agent
 * that runs tools on a PC; it cannot be had here, so this small server only answers the calls that
 * BelvaTiaClient makes, computing each answer from the request (the payload of
 * MainActivity.buildPayload, the files of the workspace it names, the models of models.json). It
 * lets every job of the app be tried on this machine; it is no agent and calls no model.
 *
 * Usage: StandInBackend [port] [--timeout seconds]   (port 8003 and 120 s by default, 127.0.0.1 only)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInBackend {

    private final JSONArray models;
    private final long timeoutSeconds;
    /** Decisions awaited by open streams, by approval or question id. */
    private final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();

    private StandInBackend(JSONArray models, long timeoutSeconds) {
        this.models = models;
        this.timeoutSeconds = timeoutSeconds;
    }

    public static void main(String[] args) throws IOException {
        int port = 8003;
        long timeout = 120;
        for (int i = 0; i < args.length; i++) {
            if ("--timeout".equals(args[i])) timeout = Long.parseLong(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        JSONArray models;
        try (InputStream in = StandInBackend.class.getResourceAsStream("/models.json")) {
            models = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("models");
        }
        StandInBackend backend = new StandInBackend(models, timeout);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/health", backend::health);
        server.createContext("/api/models", x -> send(x, 200, new JSONObject().put("models", models).toString()));
        server.createContext("/api/chat/stream", backend::stream);
        server.createContext("/api/tools/", backend::decision);
        // Streams block while they wait for a decision, so every exchange gets its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + " (decision timeout " + timeout + " s)");
    }

    private void health(HttpExchange x) throws IOException {
        TreeSet<String> active = new TreeSet<>();
        for (int i = 0; i < models.length(); i++) active.add(models.getJSONObject(i).optString("provider"));
        JSONObject providers = new JSONObject();
        for (String provider : active) providers.put(provider, true);
        // Ollama is reported as up only when some model in models.json names it as its provider;
        // nothing here checks that a provider is actually running.
        providers.put("ollama", active.contains("ollama"));
        send(x, 200, new JSONObject().put("status", "ok").put("providers", providers)
                .put("active_providers", new JSONArray(active)).toString());
    }

    /** POST /api/tools/approve/{id} and /api/tools/answer/{id}: hands the body to the waiting stream. */
    private void decision(HttpExchange x) throws IOException {
        String[] parts = x.getRequestURI().getPath().split("/");
        String id = parts[parts.length - 1];
        JSONObject body = new JSONObject(read(x));
        CompletableFuture<JSONObject> future = waiting.remove(id);
        if (future == null) {
            send(x, 404, "Aucune demande en attente avec l'id " + id);
            return;
        }
        future.complete(body);
        send(x, 200, new JSONObject().put("ok", true).toString());
    }

    private void stream(HttpExchange x) throws IOException {
        JSONObject payload = new JSONObject(read(x));
        String message = payload.optString("message").trim();
        if (message.isEmpty()) {
            send(x, 400, "Le champ \"message\" est vide.");
            return;
        }
        long started = System.nanoTime();
        JSONObject metadata = payload.optJSONObject("metadata", new JSONObject());
        String workspace = metadata.optString("workspace_path");
        String mode = payload.optString("mode", "code");
        boolean agent = "agent".equals(mode);
        JSONArray messages = payload.optJSONArray("messages", new JSONArray());
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            Sse sse = new Sse(out);
            sse.event("project", new JSONObject().put("path", workspace));
            String model = payload.optString("model");
            sse.event("thinking", new JSONObject().put("content", "Mode « " + mode + " ». "));
            sse.event("thinking", new JSONObject().put("content", "Modèle : "
                    + (model.isEmpty() ? "défaut du serveur" : model + " (" + payload.optString("provider") + ")") + ". "));
            sse.event("thinking", new JSONObject().put("content", "Historique reçu : "
                    + Math.max(0, messages.length() - 1) + " message(s)."));

            // The plan is fixed: a listing step, a note step only in agent mode, then the answer
            // step, so steps run 1 to 2 in other modes and 1 to 3 in agent mode, whatever the
            // message asks.
            JSONArray steps = new JSONArray().put(step(1, "Lister le dossier de travail"));
            if (agent) steps.put(step(2, "Écrire la note demandée"));
            steps.put(step(steps.length() + 1, "Rédiger la réponse"));
            sse.event("plan_created", new JSONObject().put("steps", steps));

            sse.event("plan_step", step(1, null).put("status", "running"));
            sse.event("tool_started", new JSONObject().put("tool", "list_directory")
                    .put("arguments", new JSONObject().put("path", workspace)));
            String listing = listing(workspace);
            sse.event("tool_completed", new JSONObject().put("tool", "list_directory").put("output", listing));
            sse.event("plan_step", step(1, null).put("status", listing.startsWith("Error") ? "error" : "done"));

            String written = "";
            if (agent) {
                sse.event("plan_step", step(2, null).put("status", "running"));
                written = writeNote(sse, workspace, message, metadata.optBoolean("agent_auto_approve"));
                sse.event("plan_step", step(2, null).put("status", written.isEmpty() ? "blocked" : "done"));
            }

            String answer = "";
            if (message.endsWith("?")) {
                answer = ask(sse, workspace);
                if (answer == null) {
                    sse.done();
                    return;
                }
            }

            JSONArray earlier = new JSONArray();
            for (int i = 0; i < messages.length() - 1; i++) {
                JSONObject m = messages.optJSONObject(i);
                if (m != null && "user".equals(m.optString("role"))) earlier.put(m.optString("content"));
            }
            if (earlier.length() > 0) sse.event("memories_used", new JSONObject().put("items", earlier));

            int last = steps.length();
            sse.event("plan_step", step(last, null).put("status", "running"));
            for (String chunk : reply(message, mode, workspace, listing, written, answer)) {
                sse.event("content", new JSONObject().put("content", chunk));
            }
            sse.event("plan_step", step(last, null).put("status", "done"));
            double seconds = (System.nanoTime() - started) / 1e9;
            sse.event("session_summary", new JSONObject().put("duration", String.format(Locale.ROOT, "%.1f", seconds)));
            sse.done();
        } catch (IOException closedByClient) {
            // The app cancelled the stream (stop button, new conversation).
        }
    }

    /** The write_file action of agent mode; returns the path written, or "" when nothing was written. */
    private String writeNote(Sse sse, String workspace, String message, boolean autoApprove) throws IOException {
        // The write has a fixed target, note-agent.md in the workspace (a relative path when the
        // workspace is empty), and fixed content built from the message, whatever the message asks
        // for.
        Path file = Path.of(workspace, "note-agent.md");
        String content = "# Note\n\n" + message + "\n";
        if (!autoApprove) {
            String id = "act_" + UUID.randomUUID();
            sse.event("pending_approval", new JSONObject().put("action", new JSONObject().put("id", id)
                    .put("type", "write_file")
                    .put("details", new JSONObject().put("path", file.toString()).put("content", content))));
            JSONObject decision = await(id);
            if (decision == null) {
                sse.event("approval_expired", new JSONObject().put("id", id));
                return "";
            }
            if (!decision.optBoolean("approved")) {
                sse.event("tool_rejected", new JSONObject().put("tool", "write_file")
                        .put("reason", "Écriture refusée par l'utilisateur : " + file));
                return "";
            }
        }
        String original;
        try {
            original = Files.exists(file) ? Files.readString(file) : "";
            Files.writeString(file, content);
        } catch (IOException | RuntimeException e) {
            sse.event("tool_completed", new JSONObject().put("tool", "write_file").put("output", "Error: " + e));
            return "";
        }
        sse.event("file_diff", new JSONObject().put("path", file.getFileName().toString())
                .put("absolute_path", file.toAbsolutePath().toString()).put("original", original).put("content", content));
        sse.event("tool_completed", new JSONObject().put("tool", "write_file")
                .put("output", content.length() + " caractères écrits dans " + file));
        return file.toString();
    }

    /** Asks the user where to look; returns the answer, or null when the question was cancelled or timed out. */
    private String ask(Sse sse, String workspace) throws IOException {
        String id = "q_" + UUID.randomUUID();
        sse.event("user_question", new JSONObject().put("question", new JSONObject().put("id", id)
                .put("text", "Dois-je m'en tenir au dossier " + workspace + " ?")
                .put("reason", "Le message se termine par une question.")
                .put("options", new JSONArray().put("Oui").put("Non").put("Autre chemin (précise-le)"))));
        JSONObject decision = await(id);
        if (decision == null || decision.optBoolean("cancelled")) {
            sse.event("user_question_closed", new JSONObject().put("id", id)
                    .put("reason", decision == null ? "timeout" : "cancelled"));
            return null;
        }
        String answer = decision.optString("answer");
        sse.event("user_answer", new JSONObject().put("id", id).put("answer", answer));
        return answer;
    }

    private JSONObject await(String id) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        waiting.put(id, future);
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | java.util.concurrent.ExecutionException e) {
            return null;
        } finally {
            waiting.remove(id);
        }
    }

    /**
     * The answer chunks are canned text put together from the message, the mode, the listing, the
     * written path and the user's answer.
     */
    private static String[] reply(String message, String mode, String workspace, String listing, String written,
                                  String answer) {
        String quoted = "> " + message.replace("\n", "\n> ");
        return new String[] {
            "## Réponse en mode " + mode + "\n\n",
            "Tu as écrit :\n\n" + quoted + "\n\n",
            "- Dossier listé : `" + workspace + "`\n",
            "- Fichiers trouvés : **" + (listing.startsWith("Error") ? 0 : listing.split("\n").length) + "**\n\n",
            "1. Lecture du dossier\n2. " + (written.isEmpty() ? "Aucune écriture" : "Note écrite dans `" + written + "`")
                + "\n" + (answer.isEmpty() ? "" : "3. Ta réponse : *" + answer + "*\n") + "\n",
            "---\n\nVoir [la syntaxe Markdown](https://commonmark.org/help/).\n\n",
            "```text\n" + listing + "\n```\n",
        };
    }

    private static String listing(String workspace) {
        Path dir = Path.of(workspace.isEmpty() ? "." : workspace);
        if (!Files.isDirectory(dir)) return "Error: dossier introuvable : " + workspace;
        StringBuilder out = new StringBuilder();
        try (Stream<Path> entries = Files.list(dir)) {
            entries.sorted().forEach(p -> out.append(Files.isDirectory(p) ? "[dir]  " : "[file] ")
                    .append(p.getFileName()).append('\n'));
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }
        return out.length() == 0 ? "(dossier vide)" : out.toString().trim();
    }

    private static JSONObject step(int number, String description) {
        JSONObject step = new JSONObject().put("step", number);
        return description == null ? step : step.put("description", description);
    }

    private static String read(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Server-sent events: each a line "data: {json}" and a blank line, ended by "data: [DONE]". */
    private static final class Sse {
        private final OutputStream out;

        Sse(OutputStream out) { this.out = out; }

        void event(String type, JSONObject event) throws IOException {
            write(event.put("type", type).toString());
        }

        void done() throws IOException { write("[DONE]"); }

        private void write(String data) throws IOException {
            out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
