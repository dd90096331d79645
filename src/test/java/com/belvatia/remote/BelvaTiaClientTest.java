/*
 * Checks the HTTP client against a scripted server on loopback. The stream tests call streamChat
 * and let the listener turn each event, error or completion into one string in a queue. The test
 * thread then polls that queue with a timeout, so callbacks that arrive on other threads can be
 * checked in order, and the absence of further ones can be checked too. The other tests cover how
 * the model list drops malformed entries and how a failed POST reports the status and the server's
 * text in an IOException.
 */
package com.belvatia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The client's SSE reading and its parsing of the model list, against a server on 127.0.0.1. */
public class BelvaTiaClientTest {
    final ScriptedBackend backend = newBackend();
    final BelvaTiaClient client = new BelvaTiaClient(backend.url() + "/");
    /** What the listener heard: "event:TYPE", "error:MESSAGE" or "done". */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Each callback adds exactly one string, so order, count and silence can all be asserted from
     * the queue alone.
     */
    final BelvaTiaClient.StreamListener listener = new BelvaTiaClient.StreamListener() {
        @Override public void onEvent(JSONObject event) { heard.add("event:" + event.optString("type")); }
        @Override public void onError(String message) { heard.add("error:" + message); }
        @Override public void onDone() { heard.add("done"); }
    };

    @After
    public void close() { backend.close(); }

    @Test
    public void streamReadsDataLinesUntilDone() throws Exception {
        // The line that is not JSON is expected to be skipped without a callback, and the event
        // after [DONE] must never reach the listener.
        backend.events("{\"type\":\"a\"}", "pas du json", "{\"type\":\"b\"}", "[DONE]", "{\"type\":\"apres\"}");
        client.streamChat(new JSONObject().put("message", "m"), listener);
        assertEquals(List.of("event:a", "event:b", "done"), next(3));
        // Getting nothing for 300 ms shows that no callback follows onDone: neither the event
        // after [DONE] nor a second completion.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void streamFailuresEndInOnErrorAndCancelInOnDone() throws Exception {
        backend.streamStatus = 503;
        client.streamChat(new JSONObject(), listener);
        assertEquals(List.of("error:HTTP 503"), next(1));

        // Nothing listens on loopback port 1, so the connection fails. Only the error prefix is
        // checked, because the rest of the message comes from the network layer.
        new BelvaTiaClient("127.0.0.1:1").streamChat(new JSONObject(), listener);
        assertTrue(next(1).get(0).startsWith("error:"));

        backend.streamStatus = 200;
        Call call = client.streamChat(new JSONObject(), listener);
        // Waits up to 5 s for the backend's second stream request (the 503 call was the first, and
        // the port-1 call never arrived), so the cancel hits a live call.
        long end = System.currentTimeMillis() + 5000;
        while (backend.bodies("POST /api/chat/stream").size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        call.cancel();
        // A cancel made by the caller is reported as onDone, not as an error.
        assertEquals(List.of("done"), next(1));
    }

    @Test
    public void modelsSkipEntriesWithoutId() throws Exception {
        // Of five entries, the empty id, the missing id and the bare string are dropped, leaving a
        // and b. Entry b has no provider, so its provider reads as an empty string.
        backend.models = "{\"models\":[{\"id\":\"a\",\"provider\":\"ollama\"},{\"id\":\"\"},{\"provider\":\"x\"},\"texte\",{\"id\":\"b\"}]}";
        List<BelvaTiaClient.Model> models = client.models();
        assertEquals(2, models.size());
        assertEquals("a ollama", models.get(0).id + " " + models.get(0).provider);
        assertEquals("b ", models.get(1).id + " " + models.get(1).provider);
        // An object with no models array gives an empty list, not an exception.
        backend.models = "{}";
        assertTrue(client.models().isEmpty());
    }

    @Test
    public void failedPostsThrowWithTheServersText() throws Exception {
        backend.toolStatus = 404;
        try {
            client.answerQuestion("q9", "oui", false);
            fail();
        } catch (IOException e) {
            // The message joins the status code and the text the backend returned with " : ".
            assertEquals("HTTP 404 : id inconnu", e.getMessage());
        }
    }

    /**
     * Takes exactly count items, waiting up to 10 s for each. If one is missing, it fails showing
     * what did arrive. Any extra items stay queued for the next poll.
     */
    List<String> next(int count) throws InterruptedException {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            String item = heard.poll(10, TimeUnit.SECONDS);
            if (item == null) fail("heard only " + out);
            out.add(item);
        }
        return out;
    }

    /**
     * Wraps the checked IOException so that the backend can be built in a field initializer.
     */
    static ScriptedBackend newBackend() {
        try {
            return new ScriptedBackend();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
