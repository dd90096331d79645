/*
 * Wraps a JSON HTTP API whose paths are appended to a normalised base URL. Two OkHttp clients
 * share settings. quick has a 5s connect limit and a 20s read limit and serves blocking GET and
 * POST calls, so callers run those off the UI thread. streaming, derived from quick, turns off
 * read and call timeouts for the long-lived chat stream. That stream is read as server-sent events
 * and delivered to a StreamListener on OkHttp's callback thread. Blocking calls report failures as
 * IOException, and the stream reports them through onError.
 */
package com.belvatia.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small OkHttp client for the server API the app uses. */
public final class BelvaTiaClient {

    /**
     * Callbacks arrive on OkHttp's thread. A stream that is read to its end or to "[DONE]"
     * finishes with onDone, and a cancelled call also ends in onDone rather than onError.
     */
    public interface StreamListener {
        void onEvent(JSONObject event);
        void onError(String message);
        void onDone();
    }

    /**
     * Holds the id and provider as the server sent them; provider is "" when missing.
     */
    public static final class Model {
        public final String id;
        public final String provider;
        Model(String id, String provider) { this.id = id; this.provider = provider; }
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final String baseUrl;
    private final OkHttpClient quick;
    private final OkHttpClient streaming;

    public BelvaTiaClient(String serverUrl) {
        this.baseUrl = Prefs.normalizeUrl(serverUrl);
        quick = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // newBuilder shares the 5s connect timeout and connection pool with quick, and a value of
        // 0 means no read or call time limit.
        streaming = quick.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    public String baseUrl() { return baseUrl; }

    public JSONObject health() throws IOException, JSONException {
        // Parses the whole body as one JSON object and throws JSONException if it is not one.
        return new JSONObject(get("/api/health"));
    }

    public List<Model> models() throws IOException, JSONException {
        // A missing "models" array gives an empty list; entries that are not objects or have an
        // empty or absent id are skipped.
        JSONArray array = new JSONObject(get("/api/models")).optJSONArray("models");
        List<Model> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            result.add(new Model(item.optString("id"), item.optString("provider")));
        }
        return result;
    }

    public void answerQuestion(String questionId, String answer, boolean cancelled)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("answer", answer).put("cancelled", cancelled);
        // Sends the answer and the cancelled flag; a successful response body is ignored, and a
        // non-2xx status throws.
        post("/api/tools/answer/" + questionId, body);
    }

    public void approve(String actionId, boolean approved) throws IOException, JSONException {
        post("/api/tools/approve/" + actionId, new JSONObject().put("approved", approved));
    }

    /**
     * Returns the Call so the caller can cancel it; cancellation then ends the stream with onDone.
     */
    public Call streamChat(JSONObject payload, StreamListener listener) {
        Request request = new Request.Builder()
                .url(baseUrl + "/api/chat/stream")
                .post(RequestBody.create(payload.toString(), JSON))
                .header("Accept", "text/event-stream")
                .build();
        Call call = streaming.newCall(request);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                if (c.isCanceled()) listener.onDone();
                else listener.onError(describe(e));
            }

            @Override public void onResponse(Call c, Response response) {
                // try-with-resources closes the body on every path, including early returns and
                // read errors.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        listener.onError("HTTP " + response.code());
                        return;
                    }
                    BufferedSource source = body.source();
                    // Only lines starting with "data:" are used; the payload after those five
                    // characters is trimmed. Each data line is parsed as its own JSON object,
                    // invalid JSON is skipped, and "[DONE]" stops reading early.
                    while (!source.exhausted()) {
                        String line = source.readUtf8Line();
                        if (line == null || !line.startsWith("data:")) continue;
                        String data = line.substring(5).trim();
                        if ("[DONE]".equals(data)) break;
                        try { listener.onEvent(new JSONObject(data)); }
                        catch (JSONException ignored) { /* skip events that are not valid JSON */ }
                    }
                    listener.onDone();
                } catch (IOException e) {
                    if (c.isCanceled()) listener.onDone();
                    else listener.onError(describe(e));
                }
            }
        });
        return call;
    }

    /**
     * Returns the body text of a 2xx response; otherwise it throws an IOException that names the
     * status code and path.
     */
    private String get(String path) throws IOException {
        Request request = new Request.Builder().url(baseUrl + path).get().build();
        try (Response response = quick.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " sur " + path);
            }
            return body.string();
        }
    }

    private void post(String path, JSONObject json) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        // The response body is read only on failure, and when it is not empty it is added to the
        // exception message after " : ".
        try (Response response = quick.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                ResponseBody body = response.body();
                String detail = body != null ? body.string() : "";
                throw new IOException("HTTP " + response.code()
                        + (detail.isEmpty() ? "" : " : " + detail));
            }
        }
    }

    /**
     * Falls back to the exception class name when there is no message, so an IOException without a
     * message is described as "IOException".
     */
    static String describe(IOException error) {
        String message = error.getMessage();
        return message == null || message.isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }
}
