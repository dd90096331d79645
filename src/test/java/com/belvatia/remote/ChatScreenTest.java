/*
 * Drives MainActivity under Robolectric against a scripted backend on loopback. Each test types
 * into the composer or pushes stream events, then reads the cards back as text, colors and
 * visibility. Before each test a connection to this backend is saved in Prefs, so the screen
 * opened later talks to it. After each test the activity and the backend are torn down. Network
 * results come from other threads and are posted to the main looper, so the helpers idle the
 * looper and poll until a condition holds instead of asserting at once. Cards are found by adapter
 * position and scrolled into view before being read, because the recycler only lays out rows near
 * the viewport.
 */
package com.belvatia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The chat screen's jobs, driven through its views against a scripted backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Java doubles the backslashes, so the path holds single ones; payloads and approval titles
     * must carry it unchanged.
     */
    static final String WORKSPACE = "C:\\work\\demo";

    ScriptedBackend backend;
    Prefs prefs;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;
    EditText input;
    MaterialButton sendButton;

    @Before
    public void saveServerAddress() throws Exception {
        backend = new ScriptedBackend();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        // Saved before any test opens the activity, so the screen picks up this backend address
        // when it is created.
        prefs.saveConnection(backend.url(), WORKSPACE, false);
    }

    @After
    public void close() {
        // The controller exists only once open() has run, so it is torn down only then; the
        // backend is closed in every case.
        if (controller != null) controller.pause().stop().destroy();
        backend.close();
    }

    // ---- jobs ----

    @Test
    public void openChatScreen() {
        prefs.saveMode("agent");
        prefs.saveModel("qwen:7b", "ollama");
        open();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        // Both actions must stay in the overflow menu, where they show their titles, rather than
        // appearing as toolbar icons.
        for (int action : new int[] {R.id.action_new_chat, R.id.action_settings}) { // in the overflow menu, with its title
            assertFalse(((MenuItemImpl) toolbar.getMenu().findItem(action)).isActionButton());
        }
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.suggestions)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
        assertEquals(R.id.modeAgent, ((MaterialButtonToggleGroup) activity.findViewById(R.id.modeGroup)).getCheckedButtonId());
        assertEquals("qwen:7b", text(activity.findViewById(R.id.modelButton)));
        // The subtitle waits on an asynchronous health request, so it is polled rather than read
        // once.
        waitUntil(() -> "● Connecté · Ollama local".equals(String.valueOf(toolbar.getSubtitle())));
    }

    @Test
    public void sendMessageAndReadTheStreamedReply() throws Exception {
        open();
        input.setText("   ");
        // Input made only of whitespace keeps the send button disabled.
        assertFalse(sendButton.isEnabled());
        send("Explique le projet");
        assertTrue(text(card(0)).startsWith("Explique le projet\n"));
        assertTrue(text(card(1)).startsWith("Réflexion…"));
        JSONObject payload = payload(0);
        assertEquals("Explique le projet", payload.getString("message"));
        assertEquals("code", payload.getString("mode"));
        // With no model saved, the payload leaves out the model key, and the history holds only
        // the message just sent.
        assertFalse(payload.has("model"));
        assertEquals(1, payload.getJSONArray("messages").length());
        JSONObject metadata = payload.getJSONObject("metadata");
        assertEquals(WORKSPACE, metadata.getString("workspace_path"));
        // The session id appears both at the top level and in the metadata, and the two must
        // match.
        assertEquals(payload.getString("session_id"), metadata.getString("session_id"));
        assertFalse(metadata.getBoolean("agent_auto_approve"));

        // One event of each kind, ending with an error, to check how each maps to a card. The
        // paths are Windows paths escaped once for Java and once for JSON.
        backend.events("{\"type\":\"project\",\"path\":\"C:\\\\work\\\\demo\\\\app\"}",
                "{\"type\":\"thinking\",\"content\":\"Je regarde.\"}",
                "{\"type\":\"plan_created\",\"steps\":[{\"step\":1,\"description\":\"Lire\"}]}",
                "{\"type\":\"plan_step\",\"step\":1,\"status\":\"done\"}",
                "{\"type\":\"tool_started\",\"tool\":\"read_file\",\"arguments\":{\"path\":\"README.md\"}}",
                "{\"type\":\"tool_completed\",\"tool\":\"read_file\",\"output\":\"contenu\"}",
                "{\"type\":\"file_diff\",\"absolute_path\":\"C:\\\\work\\\\demo\\\\src\\\\A.java\",\"original\":\"\"}",
                "{\"type\":\"memories_used\",\"items\":[\"un\",\"deux\"]}",
                "{\"type\":\"content\",\"content\":\"# Titre\\n\\nDu **gras**.\\n\"}",
                "{\"type\":\"content\",\"content\":\"```java\\nint x;\\n```\"}",
                "{\"type\":\"session_summary\",\"duration\":\"2.5\"}",
                "{\"type\":\"error\",\"message\":\"quota\"}");
        endTurn();
        // Twelve events give nine cards after the user's message. plan_created and plan_step share
        // the step card, tool_started and tool_completed share the tool card, and both content
        // events fill one reply card. Paths show relative to the workspace, so the project path
        // shows as app and the diff path as src/A.java with forward slashes.
        String[] expected = {"Explique le projet\n", "📁\nProjet · app", "💭\nRéflexion\n▸\nJe regarde.",
            "✓\nÉtape 1 · Lire", "📄\nLecture · README.md\n▸\ncontenu", "✏️\nCréé · src/A.java",
            "🧠\n2 souvenirs utilisés\n▸\n• un\n• deux", "BelvaTia\n", "🏁\nTâche terminée en 2.5 s", "⚠️\nquota"};
        List<String> cards = cards();
        assertEquals(expected.length, cards.size());
        for (int i = 0; i < expected.length; i++) assertTrue(cards.get(i), cards.get(i).startsWith(expected[i]));
        // The reply card ends with its copy button, then the Markdown with its markers removed,
        // then the code block's language label, copy button and code.
        assertTrue(cards.get(7).endsWith("Copier\nTitre\n\nDu gras.\njava\nCopier le code\nint x;"));
    }

    @Test
    public void stopARunningReply() {
        open();
        send("Lance les tests");
        // While a turn runs, the send button acts as a stop button; its content description tells
        // the two states apart.
        assertEquals("Arrêter", sendButton.getContentDescription());
        backend.events("{\"type\":\"tool_started\",\"tool\":\"run_tests\",\"arguments\":{\"command\":\"mvn test\"}}");
        waitUntil(() -> text(card(1)).startsWith("🧪\nTests · mvn test"));
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.progress).getVisibility());
        // Stopping ends the turn. The button goes back to send, disabled because the composer is
        // empty. The running tool's spinner hides, and no card is added.
        click(sendButton);
        waitUntil(() -> "Envoyer".contentEquals(sendButton.getContentDescription()));
        assertFalse(sendButton.isEnabled());
        assertEquals(View.GONE, card(1).findViewById(R.id.progress).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void startFromASuggestion() {
        open();
        ViewGroup suggestions = activity.findViewById(R.id.suggestions);
        // The second suggestion sends its fixed prompt at once. The first suggestion, clicked
        // while that turn runs, sends no second request and adds no card.
        click(suggestions.getChildAt(1));
        waitUntil(() -> backend.bodies("POST /api/chat/stream").size() == 1);
        assertEquals("Lance les tests du projet et résume les échecs avec leur cause probable.",
                payload(0).optString("message"));
        click(suggestions.getChildAt(0));
        idle();
        assertEquals(1, backend.bodies("POST /api/chat/stream").size());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void answerAnAgentQuestion() {
        open();
        send("Où chercher ?");
        View question = question("q1");
        // The card shows the question text, its reason and both options as chips.
        assertTrue(text(question).startsWith("Question de l'agent\nQuel dossier (q1) ?\nPourquoi : Plusieurs projets\napp\nAutre chemin"));
        ChipGroup chips = question.findViewById(R.id.optionGroup);
        EditText answerInput = question.findViewById(R.id.answerInput);
        // Choosing the second option posts nothing: it moves focus to the free-text field and puts
        // the option's label in as the hint.
        click(chips.getChildAt(1));
        assertEquals("Autre chemin", String.valueOf(answerInput.getHint()));
        assertTrue(answerInput.isFocused());
        assertTrue(backend.bodies("POST /api/tools/answer/q1").isEmpty());
        // Choosing the first option posts it as the answer, with cancelled set to false.
        click(chips.getChildAt(0));
        waitUntil(() -> backend.bodies("POST /api/tools/answer/q1").size() == 1);
        assertEquals("{\"answer\":\"app\",\"cancelled\":false}", backend.bodies("POST /api/tools/answer/q1").get(0));
        // The backend's user_answer event settles the card: it shows the answer and hides the
        // answer row.
        backend.events("{\"type\":\"user_answer\",\"id\":\"q1\",\"answer\":\"app\"}");
        waitUntil(() -> text(card(1)).endsWith("Réponse : app"));
        assertEquals(View.GONE, card(1).findViewById(R.id.answerRow).getVisibility());
    }

    @Test
    public void approveAToolAction() {
        open();
        send("Écris la note");
        View approval = approval("a1");
        // The title joins the write icon, the action label and the path. The details are the
        // action's details object pretty-printed with two-space indents.
        assertEquals("✏️  Écriture · C:\\work\\demo\\a1.md", text(approval.findViewById(R.id.approvalTitle)));
        assertEquals("{\n  \"path\": \"C:\\\\work\\\\demo\\\\a1.md\",\n  \"content\": \"x\"\n}",
                text(approval.findViewById(R.id.approvalDetails)));
        // Approving posts approved true, sets the status text and hides both buttons.
        click(approval.findViewById(R.id.approveButton));
        waitUntil(() -> backend.bodies("POST /api/tools/approve/a1").size() == 1);
        assertEquals("{\"approved\":true}", backend.bodies("POST /api/tools/approve/a1").get(0));
        assertEquals("Approuvé.", text(card(1).findViewById(R.id.approvalStatus)));
        assertEquals(View.GONE, card(1).findViewById(R.id.approvalButtons).getVisibility());
    }

    @Test
    public void pickAModel() throws Exception {
        // Of six entries, the empty id and the bare string are dropped. In the menu, qwen:7b comes
        // first and unmarked, ahead of gpt-x, which came before it in the response. The other kept
        // entries get the cloud mark and their provider, which is empty for nu.
        backend.models = "{\"models\":[{\"id\":\"gpt-x\",\"provider\":\"openai\"},{\"id\":\"qwen:7b\",\"provider\":\"ollama\"},"
                + "{\"id\":\"big:cloud\",\"provider\":\"ollama\"},{\"id\":\"\"},\"bad\",{\"id\":\"nu\"}]}";
        open();
        // The model list loads in the background after opening. Wait for its request, then idle so
        // its result reaches the screen before the menu opens.
        waitUntil(() -> backend.bodies("GET /api/models").size() == 1);
        idle();
        click(activity.findViewById(R.id.modelButton));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        assertEquals(List.of("Modèle par défaut du serveur", "qwen:7b", "☁ gpt-x · openai", "☁ big:cloud · ollama",
                "☁ nu · "), titles);
        // Item 1 is qwen:7b, because the server default sits at 0. The choice then shows on the
        // button and travels in the payload as model and provider.
        choose(menu, 1);
        assertEquals("qwen:7b", text(activity.findViewById(R.id.modelButton)));
        send("Bonjour");
        assertEquals("qwen:7b", payload(0).getString("model"));
        assertEquals("ollama", payload(0).getString("provider"));
    }

    @Test
    public void pickAMode() throws Exception {
        open();
        // Tapping the ask button saves the mode in Prefs, and the next payload carries it.
        click(activity.findViewById(R.id.modeAsk));
        assertEquals("ask", prefs.mode());
        send("Bonjour");
        assertEquals("ask", payload(0).getString("mode"));
    }

    @Test
    public void startANewConversation() throws Exception {
        open();
        send("Premier");
        backend.events("{\"type\":\"content\",\"content\":\"Réponse\"}");
        endTurn();
        send("Deuxième");
        // The second turn sends m1, its reply and the new message. New chat is then chosen while
        // that second turn still streams, so it must cancel the turn and empty the list.
        assertEquals(3, payload(1).getJSONArray("messages").length());
        ((MaterialToolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_new_chat, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
        send("Troisième"); // at once: the cancelled turn's callbacks come in during this turn
        // The history starts over, so only the new message is sent.
        JSONArray messages = payload(2).getJSONArray("messages");
        assertEquals(1, messages.length());
        assertEquals("Troisième", messages.getJSONObject(0).getString("content"));
        backend.events("{\"type\":\"content\",\"content\":\"Réponse 3\"}");
        // The reply lands in the new turn's card. The cancelled turn's late completion must not
        // end the new turn, which is why the stop button is still shown.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && text(card(1)).contains("Réponse 3"));
        assertEquals("Arrêter", sendButton.getContentDescription());
        endTurn();
        assertEquals(2, list.getAdapter().getItemCount());
        send("Quatrième");
        // Three messages: the third message, its reply and the fourth; nothing from before the new
        // chat.
        assertEquals(3, payload(3).getJSONArray("messages").length());
        // New chat starts a new session id, while turns within one conversation share theirs.
        assertNotEquals(payload(0).getString("session_id"), payload(2).getString("session_id"));
        assertEquals(payload(0).getString("session_id"), payload(1).getString("session_id"));
    }

    @Test
    public void copyAMessageOrACodeBlock() {
        open();
        send("Commande ?");
        backend.events("{\"type\":\"content\",\"content\":\"Fais :\\n```sh\\nls -la\\n```\"}");
        endTurn();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        click(card(1).findViewById(R.id.copyButton));
        // The message's copy button copies the raw Markdown, fences included, and shows a toast.
        // The code block's button copies only the code.
        assertEquals("Fais :\n```sh\nls -la\n```", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copié", ShadowToast.getTextOfLatestToast());
        click(card(1).findViewById(R.id.copyCode));
        assertEquals("ls -la", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void readACardDetailAndJumpToTheEnd() {
        open();
        send("Plan ?");
        StringBuilder steps = new StringBuilder();
        // Fifteen steps add fifteen cards after the tool card, 17 rows in all, so the last row
        // starts off screen and the jump button appears.
        for (int i = 1; i <= 15; i++) steps.append(i > 1 ? "," : "").append("{\"step\":").append(i).append(",\"description\":\"s\"}");
        backend.events("{\"type\":\"tool_started\",\"tool\":\"read_file\",\"arguments\":{\"path\":\"a.txt\"}}",
                "{\"type\":\"tool_completed\",\"tool\":\"read_file\",\"output\":\"ligne\"}",
                "{\"type\":\"plan_created\",\"steps\":[" + steps + "]}");
        endTurn();
        View tool = card(1);
        // The tool's detail starts collapsed. Tapping the row expands it and turns the chevron;
        // tapping again collapses it.
        assertEquals(View.GONE, tool.findViewById(R.id.detailScroll).getVisibility());
        click(tool.findViewById(R.id.row));
        // The card is looked up again after the click, because the row may be rebound to a
        // different view.
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.detailScroll).getVisibility());
        assertEquals("▾", text(card(1).findViewById(R.id.chevron)));
        click(card(1).findViewById(R.id.row));
        assertEquals(View.GONE, card(1).findViewById(R.id.detailScroll).getVisibility());

        View scrollDown = activity.findViewById(R.id.scrollDown);
        assertEquals(View.VISIBLE, scrollDown.getVisibility());
        // After the jump, the last row is visible and the button hides.
        click(scrollDown);
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals(last, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(View.GONE, scrollDown.getVisibility());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void healthStatusWithoutOllamaAndWhenDown() {
        // No model is saved, so the button shows the server default. With the health reply marking
        // that provider false, the subtitle switches to its text for a missing provider.
        backend.health = "{\"status\":\"ok\",\"providers\":{\"ollama\":false}}";
        open();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Modèle par défaut du serveur", text(activity.findViewById(R.id.modelButton)));
        waitUntil(() -> "● Connecté · sans Ollama".equals(String.valueOf(toolbar.getSubtitle())));
        prefs.saveConnection("127.0.0.1:1/", WORKSPACE, false);
        controller.pause().resume();
        waitUntil(() -> "● Backend injoignable · http://127.0.0.1:1".equals(String.valueOf(toolbar.getSubtitle())));
    }

    @Test
    public void httpErrorEndsInAnErrorCard() {
        backend.streamStatus = 500;
        open();
        send("Bonjour");
        waitUntil(() -> "Envoyer".contentEquals(sendButton.getContentDescription()));
        // A failed stream request becomes one error card that adds a hint about the address, shown
        // in the error color.
        assertEquals("⚠️\nHTTP 500 — vérifie l'adresse du backend dans les réglages.", text(card(1)));
        assertEquals(color(R.color.nb_error), ((TextView) card(1).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void toolResultsTakeTheirTone() {
        open();
        send("Outils");
        // 4100 characters, more than the 4000 the detail keeps.
        String longOutput = "x".repeat(4100);
        // Five cards. Exit code 0 keeps the normal tone, while exit code 2 and an output starting
        // with Error: turn red. A completion with no start still makes a card, and a rejection
        // makes a red card with the reason as its detail.
        backend.events(started("execute_command", "{\"command\":\"ok\"}"), completed("execute_command", "Exit Code: 0\nfini"),
                started("execute_command", "{\"command\":\"ko\"}"), completed("execute_command", "Exit Code: 2\nraté"),
                started("read_file", "{\"path\":\"absent\"}"), completed("read_file", "Error: introuvable"),
                completed("web_search", longOutput),
                "{\"type\":\"tool_rejected\",\"tool\":\"mystery\",\"reason\":\"non\"}");
        endTurn();
        int[] tones = {R.color.nb_on_surface, R.color.nb_error, R.color.nb_error, R.color.nb_on_surface, R.color.nb_error};
        for (int i = 0; i < tones.length; i++) {
            assertEquals("card " + (i + 1), color(tones[i]), ((TextView) card(i + 1).findViewById(R.id.title)).getCurrentTextColor());
        }
        assertEquals("💻\nCommande · ko\n▸\nExit Code: 2\nraté", text(card(2)));
        // The detail keeps the first 4000 characters, followed by a newline and an ellipsis.
        assertEquals("x".repeat(4000) + "\n…", text(card(4).findViewById(R.id.detail)));
        assertEquals("⛔\nmystery\n▸\nnon", text(card(5)));
    }

    @Test
    public void planStepsFollowTheirStatus() {
        open();
        send("Plan");
        // The bare number 7 makes no step card, and the update for step 9 matches no step, so
        // exactly four step cards follow the user's message.
        backend.events("{\"type\":\"plan_created\",\"steps\":[{\"step\":1,\"description\":\"a\"},{\"step\":2,\"description\":\"b\"},"
                        + "{\"step\":3,\"description\":\"c\"},{\"step\":4,\"description\":\"d\"},7]}",
                "{\"type\":\"plan_step\",\"step\":1,\"status\":\"done\"}",
                "{\"type\":\"plan_step\",\"step\":2,\"status\":\"blocked\"}",
                "{\"type\":\"plan_step\",\"step\":3,\"status\":\"error\"}",
                "{\"type\":\"plan_step\",\"step\":4,\"status\":\"running\"}",
                "{\"type\":\"plan_step\",\"step\":9,\"status\":\"done\"}");
        // The running step shows a spinner until the turn ends.
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && card(4).findViewById(R.id.progress).getVisibility() == View.VISIBLE);
        assertEquals("▶\nÉtape 4 · d", text(card(4)));
        endTurn();
        // done maps to ✓ and the ok color, blocked to ⏸ and red, error to ✗ and red, and running
        // to ▶ in the normal tone. Ending the turn hides every spinner, the running one included.
        String[] icons = {"✓", "⏸", "✗", "▶"};
        int[] tones = {R.color.nb_ok, R.color.nb_error, R.color.nb_error, R.color.nb_on_surface};
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], text(card(i + 1).findViewById(R.id.icon)));
            assertEquals(color(tones[i]), ((TextView) card(i + 1).findViewById(R.id.title)).getCurrentTextColor());
            assertEquals(View.GONE, card(i + 1).findViewById(R.id.progress).getVisibility());
        }
    }

    @Test
    public void questionsAreAnsweredCancelledOrSettled() {
        open();
        send("Lequel ?");
        // the card's input: a blank answer is ignored, the answer button and the IME action send
        EditText answerInput = question("q1").findViewById(R.id.answerInput);
        // A blank answer is dropped without a request.
        answerInput.setText("  ");
        click(card(1).findViewById(R.id.answerButton));
        assertTrue(backend.bodies("POST /api/tools/answer/q1").isEmpty());
        // Padded text is trimmed before posting, and the keyboard's send action posts just as the
        // button does.
        answerInput.setText(" docs ");
        answerInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(() -> backend.bodies("POST /api/tools/answer/q1").size() == 1);
        assertTrue(backend.bodies("POST /api/tools/answer/q1").get(0).contains("\"answer\":\"docs\""));

        // the composer answers a pending question
        question("q2");
        // While a question is pending, the composer's hint changes and send() does not wait for a
        // stream request, since the text goes to the answer endpoint.
        assertEquals("Réponds à la question…", String.valueOf(input.getHint()));
        send("src");
        waitUntil(() -> backend.bodies("POST /api/tools/answer/q2").size() == 1);
        assertTrue(backend.bodies("POST /api/tools/answer/q2").get(0).contains("\"answer\":\"src\""));

        // the stop button cancels, and the backend's closing settles the card
        question("q3");
        // Positions are taken right away, before later events append more cards.
        int q3 = list.getAdapter().getItemCount() - 1;
        click(card(q3).findViewById(R.id.stopButton));
        waitUntil(() -> backend.bodies("POST /api/tools/answer/q3").size() == 1);
        // Stopping posts an empty answer with cancelled set to true. The card changes only when
        // the backend's closing event arrives.
        assertEquals("{\"answer\":\"\",\"cancelled\":true}", backend.bodies("POST /api/tools/answer/q3").get(0));
        backend.events("{\"type\":\"user_question_closed\",\"id\":\"q3\",\"reason\":\"cancelled\"}");
        waitUntil(() -> text(card(q3)).endsWith("Question annulée : la tâche s'arrête."));

        // an unknown id: the failed POST shows on the card
        backend.toolStatus = 404;
        // With the backend answering 404, choosing an option shows the status and the server text
        // on the card.
        question("q4");
        int q4 = list.getAdapter().getItemCount() - 1;
        click(((ViewGroup) card(q4).findViewById(R.id.optionGroup)).getChildAt(0));
        waitUntil(() -> text(card(q4)).endsWith("Réponse non transmise : HTTP 404 : id inconnu"));

        // a question still open when the stream ends is closed
        backend.toolStatus = 200;
        // The question is left open on purpose. Ending the turn closes it and gives the composer
        // back its normal hint.
        question("q5");
        int q5 = list.getAdapter().getItemCount() - 1;
        endTurn();
        assertTrue(text(card(q5)).endsWith("Question fermée : la tâche s'est arrêtée."));
        assertEquals("Écris ton message…", String.valueOf(input.getHint()));
    }

    @Test
    public void approvalsAreRejectedExpiredOrFailed() {
        open();
        send("Actions");
        // Rejecting posts approved false and sets the refusal status.
        click(approval("a1").findViewById(R.id.rejectButton));
        waitUntil(() -> backend.bodies("POST /api/tools/approve/a1").size() == 1);
        assertEquals("{\"approved\":false}", backend.bodies("POST /api/tools/approve/a1").get(0));
        assertEquals("Refusé.", text(card(1).findViewById(R.id.approvalStatus)));

        approval("a2");
        // An expiry event settles the card and hides its buttons, with nothing posted.
        backend.events("{\"type\":\"approval_expired\",\"id\":\"a2\"}");
        waitUntil(() -> "Délai dépassé : action non exécutée.".equals(text(card(2).findViewById(R.id.approvalStatus))));
        assertEquals(View.GONE, card(2).findViewById(R.id.approvalButtons).getVisibility());

        backend.toolStatus = 404;
        // A failed decision POST shows the status and the server text in the card's status.
        click(approval("a3").findViewById(R.id.approveButton));
        waitUntil(() -> "Décision non transmise : HTTP 404 : id inconnu".equals(text(card(3).findViewById(R.id.approvalStatus))));
    }

    @Test
    public void anEmptyModelListReloadsAndTheDefaultSendsNoModel() throws Exception {
        // A saved model with an empty provider. The first load returns no models, so opening the
        // menu offers only the server default, shows a loading toast and requests the list again.
        prefs.saveModel("old", "");
        open();
        waitUntil(() -> backend.bodies("GET /api/models").size() == 1);
        idle();
        backend.models = "{\"models\":[{\"id\":\"m\",\"provider\":\"ollama\"}]}";
        click(activity.findViewById(R.id.modelButton));
        assertEquals("Liste des modèles en cours de chargement…", ShadowToast.getTextOfLatestToast());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(1, menu.size());
        waitUntil(() -> backend.bodies("GET /api/models").size() == 2);
        // Choosing the default clears the saved model. The reloaded list then gives two items, the
        // default and m, yet the payload still carries no model.
        choose(menu, 0);
        assertEquals("", prefs.model());
        idle();
        click(activity.findViewById(R.id.modelButton));
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        send("Bonjour");
        assertFalse(payload(0).has("model"));
    }

    @Test
    public void historyIsSentOnTheNextTurnUpToTwentyEntries() throws Exception {
        open();
        send("m1");
        backend.events("{\"type\":\"content\",\"content\":\"r1\"}");
        endTurn();
        send("m2");
        JSONArray messages = payload(1).getJSONArray("messages");
        assertEquals("[{\"role\":\"user\",\"content\":\"m1\"},{\"role\":\"assistant\",\"content\":\"r1\"},"
                + "{\"role\":\"user\",\"content\":\"m2\"}]", messages.toString());
        endTurn();
        // Turns m3 to m21 end with no content, so they add no assistant entry.
        for (int i = 3; i <= 21; i++) {
            send("m" + i);
            endTurn();
        }
        send("m22");
        // History holds m1, r1 and m2 to m21, 22 entries in all. Only the last 20, from m2 to m21,
        // go out ahead of m22, giving 21 messages.
        messages = payload(21).getJSONArray("messages");
        assertEquals(21, messages.length());
        assertEquals("m2", messages.getJSONObject(0).getString("content"));
        assertEquals("m22", messages.getJSONObject(20).getString("content"));
    }

    // ---- helpers ----

    void open() {
        // setup() creates, starts and resumes the activity; idling afterwards lets posted startup
        // work run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.messageList);
        input = activity.findViewById(R.id.input);
        sendButton = activity.findViewById(R.id.sendButton);
        idle();
    }

    void send(String text) {
        // Counts stream requests first, so it can wait for exactly one more. When a question is
        // pending, no stream request follows, so it only clicks.
        int before = backend.bodies("POST /api/chat/stream").size();
        boolean answering = String.valueOf(input.getHint()).equals("Réponds à la question…");
        input.setText(text);
        click(sendButton);
        if (!answering) waitUntil(() -> backend.bodies("POST /api/chat/stream").size() == before + 1);
    }

    void endTurn() {
        // Waits for send mode with the button disabled, which holds only after the turn ends with
        // an empty composer.
        backend.events("[DONE]");
        waitUntil(() -> "Envoyer".contentEquals(sendButton.getContentDescription()) && !sendButton.isEnabled());
    }

    View question(String id) {
        // The id is put into the question text, so the card can be found by its "(id)" marker.
        backend.events("{\"type\":\"user_question\",\"question\":{\"id\":\"" + id + "\",\"text\":\"Quel dossier (" + id + ") ?\","
                + "\"reason\":\"Plusieurs projets\",\"options\":[\"app\",\"Autre chemin\"]}}");
        waitUntil(() -> text(lastCard()).contains("(" + id + ")"));
        return lastCard();
    }

    View approval(String id) {
        // The id also names the file, so the card can be found by "id.md".
        backend.events("{\"type\":\"pending_approval\",\"action\":{\"id\":\"" + id + "\",\"type\":\"write_file\","
                + "\"details\":{\"path\":\"C:\\\\work\\\\demo\\\\" + id + ".md\",\"content\":\"x\"}}}");
        waitUntil(() -> text(lastCard()).contains(id + ".md"));
        return lastCard();
    }

    static String started(String tool, String arguments) {
        return "{\"type\":\"tool_started\",\"tool\":\"" + tool + "\",\"arguments\":" + arguments + "}";
    }

    static String completed(String tool, String output) {
        // quote escapes the output, so any text, newlines included, stays valid JSON.
        return "{\"type\":\"tool_completed\",\"tool\":\"" + tool + "\",\"output\":" + JSONObject.quote(output) + "}";
    }

    JSONObject payload(int index) {
        try {
            // The index counts stream requests in the order the backend recorded them.
            return new JSONObject(backend.bodies("POST /api/chat/stream").get(index));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void choose(Menu menu, int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the latest popup's click listener directly with the item, then idles so the choice
        // reaches the screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(index));
        idle();
    }

    int color(int res) { return ContextCompat.getColor(activity, res); }

    /**
     * The supplier is read again on each try, so a card appended while waiting is still found as
     * the last one.
     */
    View lastCard() { return card(() -> list.getAdapter().getItemCount() - 1); }

    View card(int position) { return card(() -> position); }

    /** The laid-out card at the position, asked again while the streamed events still move the list. */
    View card(IntSupplier position) {
        RecyclerView.ViewHolder holder = null;
        // Up to ten tries: scroll to the position, let the looper lay out, then look up the
        // holder; null means the row is not laid out yet.
        for (int i = 0; i < 10 && holder == null; i++) {
            list.scrollToPosition(position.getAsInt());
            idle();
            holder = list.findViewHolderForAdapterPosition(position.getAsInt());
        }
        assertNotNull("no card at " + position.getAsInt(), holder);
        return holder.itemView;
    }

    List<String> cards() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(card(i)));
        return out;
    }

    static void click(View view) {
        // performClick runs the listener even on a disabled view, so the check stops a test from
        // pressing what a user could not.
        assertTrue("disabled: " + view, view.isEnabled());
        view.performClick();
        idle();
    }

    /** The texts of a view and its children, one a line, empty ones left out. */
    static String text(View view) {
        // A TextView gives its own text, even when empty. A group joins the non-empty texts of its
        // children with newlines, for example an icon and a title as "✓\nÉtape 1 · Lire". Any
        // other view gives an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) out.append(out.length() > 0 ? "\n" : "").append(child);
            }
        }
        return out.toString();
    }

    static void idle() {
        // Moves the main looper's clock 100 ms forward, running the tasks that fall due, posted
        // network results included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run the posted results until the condition holds, for 10 s at most. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                // The short sleep gives the network threads real time to post their results
                // between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
