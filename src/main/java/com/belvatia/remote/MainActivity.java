/*
 * Runs a streaming chat with a remote agent backend and renders every event it sends as a card in
 * one scrolling list. A send builds a JSON payload from recent history, the chosen mode and the
 * chosen model, then opens a stream through the client. Each stream event is posted to the main
 * thread, dispatched by type and turned into a new or updated card. Questions and tool approvals
 * are answered back to the backend on a worker thread, and finishing a turn settles every open
 * card and records the exchange in history. All list state is shared by the handlers and is
 * touched only from the main thread.
 */
package com.belvatia.remote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single chat screen. Streams the agent's events from the BelvaTia backend
 * into the card list, and resolves interactive requests (questions, tool
 * approvals) in place.
 */
public final class MainActivity extends AppCompatActivity implements ChatAdapter.Actions {

    /**
     * Upper bound on history entries sent per request, counted as two entries per turn.
     */
    private static final int HISTORY_TURNS = 10;
    /**
     * Tool outputs and approval details longer than this are cut to this many characters and
     * marked with a trailing ellipsis line.
     */
    private static final int DETAIL_MAX_CHARS = 4000;
    /**
     * Each row holds four values: the icon, the card title, the subtitle, and the prompt sent when
     * the card is tapped.
     */
    private static final String[][] SUGGESTIONS = {
        {"🗂", "État du projet", "Structure, points d'entrée et tests existants",
            "Donne-moi l'état du projet : structure, points d'entrée et tests existants. Explore avec les outils avant de répondre."},
        {"🧪", "Lancer les tests", "Exécuter les tests et résumer les échecs",
            "Lance les tests du projet et résume les échecs avec leur cause probable."},
        {"📝", "Dernières modifications", "git status et résumé des changements",
            "Liste les fichiers modifiés (git status) et résume les changements."},
        {"🩺", "Expliquer une erreur", "Analyser le dernier échec de build ou de test",
            "Analyse la dernière erreur de build ou de test et propose une correction."},
    };

    /**
     * Maps a backend tool name to its icon and label. Tools not listed here fall back to a wrench
     * icon with the raw tool name.
     */
    private static final Map<String, String[]> TOOLS = new HashMap<>();
    static {
        TOOLS.put("read_file", new String[] {"📄", "Lecture"});
        TOOLS.put("list_directory", new String[] {"📂", "Dossier"});
        TOOLS.put("glob_search", new String[] {"🔎", "Recherche de fichiers"});
        TOOLS.put("search_in_files", new String[] {"🔎", "Recherche dans le code"});
        TOOLS.put("write_file", new String[] {"✏️", "Écriture"});
        TOOLS.put("apply_patch", new String[] {"✏️", "Modification"});
        TOOLS.put("make_directory", new String[] {"📁", "Création de dossier"});
        TOOLS.put("execute_command", new String[] {"💻", "Commande"});
        TOOLS.put("run_tests", new String[] {"🧪", "Tests"});
        TOOLS.put("install_dependencies", new String[] {"📦", "Dépendances"});
        TOOLS.put("web_search", new String[] {"🌐", "Recherche web"});
        TOOLS.put("read_url", new String[] {"🌐", "Page web"});
        TOOLS.put("search_pc", new String[] {"🖥", "Recherche sur le PC"});
        TOOLS.put("git_commit", new String[] {"🔖", "Commit"});
    }

    /**
     * Backing list handed to the adapter by reference, so every mutation here must be followed by
     * the matching adapter notify call.
     */
    private final List<ChatItem> items = new ArrayList<>();
    private ChatAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView list;
    private View emptyState;
    private FloatingActionButton scrollDown;
    private EditText input;
    private MaterialButton sendButton;
    private MaterialButton modelButton;
    private MaterialToolbar toolbar;

    /**
     * Plan step number mapped to its card, so later step-status events can restyle the card in
     * place. A repeated step number replaces the earlier entry.
     */
    private final Map<Integer, ChatItem> planSteps = new HashMap<>();
    /**
     * Network calls run here so they never block the main thread; results come back through the ui
     * handler.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BelvaTiaClient client;
    private Prefs prefs;
    private final List<BelvaTiaClient.Model> models = new ArrayList<>();

    /**
     * Non-null while a stream is open. The composer uses it as the busy flag, and the suggestion
     * cards and send button check it before starting a new turn.
     */
    private Call currentCall;
    /**
     * Cards currently receiving text or reasoning chunks. They are cleared whenever an activity
     * card is inserted, so the next chunk opens a new card below it.
     */
    private ChatItem currentAssistant;
    private ChatItem currentThinking;
    /**
     * Accumulates all answer text of the current turn, even when activity cards split it across
     * several assistant cards. It becomes the assistant history entry at the end of the turn.
     */
    private final StringBuilder turnAnswer = new StringBuilder();
    /**
     * The question the composer is currently answering. Only the latest question is held here; a
     * newer one replaces it.
     */
    private ChatItem pendingQuestion;
    /**
     * Alternating user and assistant entries in role/content form. An assistant entry is added
     * only when the turn produced answer text.
     */
    private JSONArray history = new JSONArray();
    private String sessionId = newSessionId();
    /**
     * Last project path announced, compared case-insensitively so repeated project events add no
     * duplicate card.
     */
    private String shownProject = "";

    // The assistant message and its reasoning card are re-rendered on this
    // timer rather than once per token.
    private boolean renderScheduled;
    /**
     * Tokens arriving within this window are coalesced into a single redraw.
     */
    private static final long RENDER_INTERVAL_MS = 90;
    /**
     * Clears the flag first so that a chunk arriving after this redraw schedules a fresh one.
     */
    private final Runnable renderAssistant = () -> {
        renderScheduled = false;
        if (currentAssistant != null) {
            changed(currentAssistant);
        }
        if (currentThinking != null) {
            changed(currentThinking);
        }
    };

    // "Thinking" indicator: a card while the backend works with nothing to show.
    private ChatItem typing;
    /**
     * Wall-clock start of the wait, used to show elapsed whole seconds. For example, 3700 ms
     * elapsed shows 3.
     */
    private long turnStartedAt;
    private final Runnable typingTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the indicator is hidden, which ends the one-second loop.
            if (typing == null) {
                return;
            }
            long seconds = (System.currentTimeMillis() - turnStartedAt) / 1000;
            typing.title = getString(R.string.thinking_label, seconds);
            changed(typing);
            // Reposts itself every second until hideTyping removes it or the indicator is gone.
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new Prefs(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            if (item.getItemId() == R.id.action_new_chat) {
                newConversation();
                return true;
            }
            return false;
        });

        list = findViewById(R.id.messageList);
        layoutManager = new LinearLayoutManager(this);
        // Anchors content to the bottom, as a chat list expects, so short conversations sit above
        // the composer.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // Streaming updates items in place; change animations are disabled.
        if (list.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) list.getItemAnimator())
                .setSupportsChangeAnimations(false);
        }
        adapter = new ChatAdapter(items, this);
        list.setAdapter(adapter);

        emptyState = findViewById(R.id.emptyState);
        scrollDown = findViewById(R.id.scrollDown);
        // A forced scroll, unlike automatic scrolls, jumps to the end even when the user has
        // scrolled far up.
        scrollDown.setOnClickListener(v -> scrollToEnd(true));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The jump-down button shows only while more content lies below the visible area.
                scrollDown.setVisibility(recyclerView.canScrollVertically(1) && !items.isEmpty()
                    ? View.VISIBLE : View.GONE);
            }
        });

        input = findViewById(R.id.input);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> onSendPressed());
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button's enabled state depends on whether the input holds non-blank
                // text.
                updateComposer();
            }
            @Override public void afterTextChanged(Editable s) {
            }
        });

        modelButton = findViewById(R.id.modelButton);
        modelButton.setOnClickListener(v -> showModelMenu());

        setupModes();
        setupSuggestions();
        updateComposer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = prefs.serverUrl();
        // The client is rebuilt only when the saved server URL, in normalized form, differs from
        // the current client's base URL, so returning from settings without changes keeps the same
        // client and model list.
        if (client == null || !client.baseUrl().equals(Prefs.normalizeUrl(url))) {
            client = new BelvaTiaClient(url);
            loadModels();
        }
        // The label and the health status are refreshed on every resume, since settings may have
        // changed the model or the backend may have gone down.
        showModelLabel();
        checkHealth();
    }

    @Override
    protected void onDestroy() {
        // Aborts any open stream before teardown.
        if (currentCall != null) {
            currentCall.cancel();
        }
        // Drops queued renders, ticker runs and posted results so none touches views after
        // destruction.
        ui.removeCallbacksAndMessages(null);
        // Interrupts running network calls and rejects new ones.
        io.shutdownNow();
        super.onDestroy();
    }

    private void setupModes() {
        MaterialButtonToggleGroup group = findViewById(R.id.modeGroup);
        // Any stored mode other than "ask" or "agent" selects the code button, and selecting it
        // stores "code".
        group.check("ask".equals(prefs.mode()) ? R.id.modeAsk
            : "agent".equals(prefs.mode()) ? R.id.modeAgent : R.id.modeCode);
        group.addOnButtonCheckedListener((g, id, checked) -> {
            // The toggle group reports the old button being unchecked as well as the new one being
            // checked; only the checked event is saved.
            if (!checked) {
                return;
            }
            prefs.saveMode(id == R.id.modeAsk ? "ask"
                : id == R.id.modeAgent ? "agent" : "code");
        });
    }

    private void setupSuggestions() {
        LinearLayout container = findViewById(R.id.suggestions);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String[] suggestion : SUGGESTIONS) {
            View card = inflater.inflate(R.layout.item_suggestion, container, false);
            ((TextView) card.findViewById(R.id.icon)).setText(suggestion[0]);
            ((TextView) card.findViewById(R.id.title)).setText(suggestion[1]);
            ((TextView) card.findViewById(R.id.subtitle)).setText(suggestion[2]);
            card.setOnClickListener(v -> {
                // Taps are ignored while a stream is open, so suggestions never start a second
                // concurrent turn.
                if (currentCall == null) {
                    send(suggestion[3]);
                }
            });
            container.addView(card);
        }
    }

    private void loadModels() {
        // Captures the client at call time, so a client replaced by onResume does not change which
        // server this request queries.
        final BelvaTiaClient target = client;
        io.execute(() -> {
            try {
                List<BelvaTiaClient.Model> loaded = target.models();
                // The list is replaced on the main thread, where showModelMenu reads it.
                ui.post(() -> {
                    models.clear();
                    models.addAll(loaded);
                });
            } catch (Exception ignored) {
                // On failure the list is emptied, so the menu shows only the server default and
                // triggers a reload when next opened.
                ui.post(models::clear);
            }
        });
    }

    private void showModelMenu() {
        PopupMenu menu = new PopupMenu(this, modelButton);
        Menu m = menu.getMenu();
        // Item id 0 is the server default; the model at index i has id i + 1.
        m.add(0, 0, 0, getString(R.string.model_server_default));
        // Local models first, then cloud models.
        int order = 1;
        // For example, with models [cloud A, local B], B gets id 2 and order 1, and A gets id 1
        // and order 2; ids always follow list index, only the display order changes.
        for (int i = 0; i < models.size(); i++) {
            BelvaTiaClient.Model model = models.get(i);
            if (isLocal(model)) {
                m.add(0, i + 1, order++, model.id);
            }
        }
        for (int i = 0; i < models.size(); i++) {
            BelvaTiaClient.Model model = models.get(i);
            if (!isLocal(model)) {
                m.add(0, i + 1, order++, "☁ " + model.id + " · " + model.provider);
            }
        }
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                // Empty id and provider mean no model is sent, letting the server choose its
                // default.
                prefs.saveModel("", "");
            } else {
                // Menu id minus one gives back the index into models, undoing the i + 1 used when
                // the items were added.
                BelvaTiaClient.Model model = models.get(item.getItemId() - 1);
                prefs.saveModel(model.id, model.provider);
            }
            showModelLabel();
            return true;
        });
        // An empty list triggers a background reload; the menu still opens with just the default
        // entry.
        if (models.isEmpty()) {
            loadModels();
            Toast.makeText(this, "Liste des modèles en cours de chargement…", Toast.LENGTH_SHORT).show();
        }
        menu.show();
    }

    private static boolean isLocal(BelvaTiaClient.Model model) {
        // Ollama models whose id ends in ":cloud" count as cloud models, so "llama3:cloud" is
        // listed with the cloud group.
        return "ollama".equals(model.provider) && !model.id.endsWith(":cloud");
    }

    private String modelLabel() {
        return TextUtils.isEmpty(prefs.model())
            ? getString(R.string.model_server_default) : prefs.model();
    }

    private void showModelLabel() {
        modelButton.setText(modelLabel());
    }

    // ---- connectivity ----

    private void checkHealth() {
        // The client is captured so the error text names the server actually queried.
        final BelvaTiaClient target = client;
        io.execute(() -> {
            try {
                JSONObject health = target.health();
                JSONObject providers = health.optJSONObject("providers");
                // A missing providers object or a false "ollama" flag both give the reduced status
                // in the error color.
                boolean ollama = providers != null && providers.optBoolean("ollama");
                String status = ollama ? "Connecté · Ollama local" : "Connecté · sans Ollama";
                ui.post(() -> setStatus(status, ollama ? R.color.nb_ok : R.color.nb_error));
            } catch (Exception e) {
                // Any failure, network or parsing, is shown as an error together with the server
                // URL so the user can check the setting.
                ui.post(() -> setStatus(getString(R.string.status_error) + " · " + target.baseUrl(),
                    R.color.nb_error));
            }
        });
    }

    private void setStatus(String text, int colorRes) {
        SpannableStringBuilder subtitle = new SpannableStringBuilder("● ").append(text);
        // Only the leading dot, range 0 to 1, is colored; the status text keeps the toolbar's
        // subtitle color.
        subtitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorRes)),
            0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setSubtitle(subtitle);
    }

    // ---- sending ----

    private void onSendPressed() {
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        // While a question is pending, the button answers it. Empty text does nothing and in
        // particular does not cancel the stream.
        if (pendingQuestion != null) {
            if (!text.isEmpty()) {
                input.setText("");
                onAnswer(pendingQuestion, text);
            }
            return;
        }
        // During a stream the button acts as stop. Cancelling leaves currentCall set until the
        // stream's own callback ends the turn.
        if (currentCall != null) {
            currentCall.cancel();
            return;
        }
        if (!text.isEmpty()) {
            input.setText("");
            send(text);
        }
    }

    private void send(String text) {
        // The user card is added before the payload is built, so it appears even when building
        // fails.
        ChatItem user = new ChatItem(ChatItem.Type.USER);
        user.text.append(text);
        add(user);

        // Resets per-turn state so this turn's chunks start new cards and a new answer buffer.
        currentAssistant = null;
        currentThinking = null;
        planSteps.clear();
        turnAnswer.setLength(0);
        showTyping();

        JSONObject payload;
        try {
            payload = buildPayload(text);
        } catch (JSONException e) {
            hideTyping();
            add(ChatItem.event("⚠️", "Requête invalide : " + e.getMessage(), "", ChatItem.Tone.ERROR));
            return;
        }

        // The listener may be called off the main thread, so each callback is posted to ui before
        // touching the list. Callbacks that come after a new conversation replaced this one are
        // dropped, so the cancelled turn touches neither the new cards nor the new history.
        final String turnSession = sessionId;
        currentCall = client.streamChat(payload, new BelvaTiaClient.StreamListener() {
            @Override
            public void onEvent(JSONObject event) {
                ui.post(() -> {
                    if (turnSession.equals(sessionId)) {
                        handleEvent(event);
                    }
                });
            }

            @Override
            public void onDone() {
                // The user text is passed along so finishTurn can record it in history.
                ui.post(() -> {
                    if (turnSession.equals(sessionId)) {
                        finishTurn(text, null);
                    }
                });
            }

            @Override
            public void onError(String reason) {
                ui.post(() -> {
                    if (turnSession.equals(sessionId)) {
                        finishTurn(text, reason);
                    }
                });
            }
        });
        // Runs after currentCall is set, turning the send button into a stop button.
        updateComposer();
    }

    private JSONObject buildPayload(String text) throws JSONException {
        JSONArray messages = new JSONArray();
        // Keeps only the last 20 entries. For example, with 26 entries the loop starts at 6 and
        // sends entries 6 to 25, then the new user message, 21 messages in all.
        int start = Math.max(0, history.length() - HISTORY_TURNS * 2);
        for (int i = start; i < history.length(); i++) {
            messages.put(history.getJSONObject(i));
        }
        messages.put(new JSONObject().put("role", "user").put("content", text));

        String workspace = prefs.workspace();
        // The same workspace path is sent as both path and root. The capability list tells the
        // backend this client can answer questions.
        JSONObject metadata = new JSONObject()
            .put("workspace_path", workspace)
            .put("workspace_root", workspace)
            .put("session_id", sessionId)
            .put("agent_auto_approve", prefs.autoApprove())
            .put("client", "android-remote")
            .put("client_capabilities", new JSONArray().put("ask_user"));

        JSONObject payload = new JSONObject()
            .put("message", text)
            .put("messages", messages)
            .put("session_id", sessionId)
            .put("mode", prefs.mode())
            .put("reasoning_strategy", "auto")
            .put("metadata", metadata);
        // Model and provider are sent only when a model was chosen; a model saved without a
        // provider is sent as an ollama model.
        if (!TextUtils.isEmpty(prefs.model())) {
            payload.put("model", prefs.model());
            payload.put("provider", TextUtils.isEmpty(prefs.provider()) ? "ollama" : prefs.provider());
        }
        return payload;
    }

    private void finishTurn(String userText, String error) {
        // Order matters: the pending redraw is flushed and the thinking card closed before any
        // error card is appended below them.
        hideTyping();
        ui.removeCallbacks(renderAssistant);
        renderAssistant.run();
        if (currentThinking != null) {
            currentThinking.running = false;
            changed(currentThinking);
        }
        if (error != null) {
            add(ChatItem.event("⚠️", error + " — vérifie l'adresse du backend dans les réglages.", "",
                ChatItem.Tone.ERROR));
        }
        // A pending question whose stream just ended can never be answered.
        if (pendingQuestion != null) {
            closeQuestion(pendingQuestion, "Question fermée : la tâche s'est arrêtée.");
        }
        // A tool event lost on an interrupted stream must not leave a spinner
        // running.
        for (ChatItem item : items) {
            if (item.running) {
                item.running = false;
            }
        }
        adapter.notifyDataSetChanged();

        try {
            // The user entry is added even when the turn failed, keeping the next request's
            // context aligned with what the user saw.
            history.put(new JSONObject().put("role", "user").put("content", userText));
            if (turnAnswer.length() > 0) {
                history.put(new JSONObject().put("role", "assistant").put("content", turnAnswer.toString()));
            }
        } catch (JSONException ignored) {
        }
        currentCall = null;
        currentAssistant = null;
        currentThinking = null;
        updateComposer();
        // A turn ending, especially with an error, is a cheap moment to refresh the connection
        // status.
        checkHealth();
    }

    private void newConversation() {
        // Cancels any open stream, then clears cards, plan steps, the pending question and
        // history. A fresh session id makes the backend treat later messages as a new session.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        hideTyping();
        items.clear();
        planSteps.clear();
        pendingQuestion = null;
        shownProject = "";
        history = new JSONArray();
        sessionId = newSessionId();
        adapter.notifyDataSetChanged();
        updateComposer();
    }

    // ---- event handling ----

    private void handleEvent(JSONObject event) {
        // Unknown types fall through to default and are ignored. Text-bearing events read
        // "content" first and fall back to "chunk".
        switch (event.optString("type")) {
            case "content":
            case "text":
                appendAnswer(event.optString("content", event.optString("chunk")));
                break;
            case "thinking":
            case "reasoning":
            case "thoughtStream":
                appendThinking(event.optString("content", event.optString("chunk")));
                break;
            case "tool_started":
                toolStarted(event.optString("tool"), event.optJSONObject("arguments"));
                break;
            case "tool_completed":
                toolFinished(event.optString("tool"), event.optString("output"), false);
                break;
            case "tool_rejected":
                toolFinished(event.optString("tool"), event.optString("reason"), true);
                break;
            case "project":
                projectChanged(event.optString("path"));
                break;
            case "file_diff":
                // An absolute path is preferred and shown relative to the workspace; otherwise the
                // event's own path is shown as sent.
                String shown = event.optString("absolute_path", "").isEmpty()
                    ? event.optString("path") : relativeToWorkspace(event.optString("absolute_path", ""));
                // An empty or absent "original" content means the file did not exist before, so it
                // is labelled as created.
                String action = event.optString("original", "").isEmpty() ? "Créé" : "Modifié";
                addActivity(ChatItem.event("✏️", action + " · " + shown, "", ChatItem.Tone.OK));
                break;
            case "plan_created":
                planCreated(event.optJSONArray("steps"));
                break;
            case "plan_step":
                planStep(event);
                break;
            case "user_question":
                question(event.optJSONObject("question"));
                break;
            case "user_answer":
                resolveQuestion(event.optString("id"), "Réponse : " + event.optString("answer"));
                break;
            case "user_question_closed":
                resolveQuestion(event.optString("id"), closedLabel(event.optString("reason")));
                break;
            case "pending_approval":
                approval(event.optJSONObject("action"));
                break;
            case "approval_expired":
                resolveApproval(event.optString("id"), "Délai dépassé : action non exécutée.");
                break;
            case "memories_used":
                memories(event.optJSONArray("items"));
                break;
            case "session_summary":
                addActivity(ChatItem.event("🏁", "Tâche terminée en " + event.optString("duration") + " s",
                    "", ChatItem.Tone.OK));
                break;
            case "error":
                addActivity(ChatItem.event("⚠️", event.optString("content", event.optString("message")),
                    "", ChatItem.Tone.ERROR));
                break;
            case "waiting_user":
            default:
                break;
        }
    }

    private void appendAnswer(String chunk) {
        // Empty chunks are dropped so they never create an empty assistant card.
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        hideTyping();
        // Reasoning is over once the answer starts.
        if (currentThinking != null && currentThinking.running) {
            currentThinking.running = false;
            changed(currentThinking);
        }
        // The card is created lazily and stamped with the model label in effect when its first
        // chunk arrives.
        if (currentAssistant == null) {
            currentAssistant = new ChatItem(ChatItem.Type.ASSISTANT);
            currentAssistant.model = modelLabel();
            add(currentAssistant);
        }
        currentAssistant.text.append(chunk);
        // Text goes both to the visible card and to the turn buffer; addActivity resets the card
        // but not the buffer.
        turnAnswer.append(chunk);
        scheduleRender();
    }

    private void appendThinking(String chunk) {
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        hideTyping();
        // The first reasoning chunk of a segment creates the card with its spinner on; the spinner
        // is turned off by the answer, an activity card or the turn's end.
        if (currentThinking == null) {
            currentThinking = ChatItem.event("💭", "Réflexion", "", ChatItem.Tone.NORMAL);
            currentThinking.running = true;
            add(currentThinking);
        }
        // Reasoning is kept in detail, not text, and grows by concatenation; the card is redrawn
        // only on the render timer.
        currentThinking.detail = currentThinking.detail + chunk;
        scheduleRender();
    }

    private void scheduleRender() {
        // At most one redraw is pending; chunks arriving before it fires are shown together.
        if (!renderScheduled) {
            renderScheduled = true;
            ui.postDelayed(renderAssistant, RENDER_INTERVAL_MS);
        }
    }

    /** Closes the streaming message before an activity card, keeping order. */
    private void addActivity(ChatItem item) {
        // The queued redraw is removed and run now, so the streaming card shows its final text
        // before the new card lands below it.
        hideTyping();
        ui.removeCallbacks(renderAssistant);
        renderAssistant.run();
        if (currentThinking != null) {
            currentThinking.running = false;
            changed(currentThinking);
        }
        // Nulling both makes the next text or reasoning chunk open fresh cards after this one,
        // keeping the list in event order.
        currentAssistant = null;
        currentThinking = null;
        add(item);
    }

    private void projectChanged(String path) {
        // Empty paths and the project already shown are skipped.
        if (path == null || path.isEmpty() || path.equalsIgnoreCase(shownProject)) {
            return;
        }
        shownProject = path;
        String relative = relativeToWorkspace(path);
        // A path equal to the workspace root becomes empty after stripping and is shown as the
        // workspace root label.
        addActivity(ChatItem.event("📁", "Projet · " + (relative.isEmpty() ? "racine du workspace" : relative),
            "", ChatItem.Tone.NORMAL));
    }

    /** Shows a path relative to the configured workspace when it lies inside it. */
    private String relativeToWorkspace(String path) {
        String normalized = path.replace('\\', '/');
        // Backslashes become slashes and trailing slashes are removed from the root. For example,
        // root "C:\proj\" becomes "C:/proj", and "c:\Proj\src\A.java" matches case-insensitively
        // and returns "src/A.java". Only the root itself or a path below it matches, not a sibling
        // such as "C:/proj2".
        String root = prefs.workspace().replace('\\', '/').replaceAll("/+$", "");
        if (!root.isEmpty() && (normalized + "/").toLowerCase(Locale.ROOT)
            .startsWith(root.toLowerCase(Locale.ROOT) + "/")) {
            return normalized.substring(root.length()).replaceAll("^/+", "");
        }
        // An empty workspace or a path outside it is returned with slashes normalized but
        // otherwise unchanged.
        return normalized;
    }

    private void toolStarted(String tool, JSONObject arguments) {
        String[] meta = TOOLS.containsKey(tool) ? TOOLS.get(tool) : new String[] {"🔧", tool};
        String target = target(arguments);
        // The title is the tool label alone, or the label followed by the main argument when
        // target finds one.
        ChatItem item = ChatItem.event(meta[0], target.isEmpty() ? meta[1] : meta[1] + " · " + target,
            "", ChatItem.Tone.NORMAL);
        // The tool name lets toolFinished find this card again; running marks it as still waiting
        // for its result.
        item.tool = tool;
        item.running = true;
        addActivity(item);
    }

    private void toolFinished(String tool, String output, boolean rejected) {
        ChatItem item = null;
        // Searches from the end, so the most recently started unfinished card for this tool is the
        // one completed.
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatItem candidate = items.get(i);
            if (candidate.running && candidate.tool.equals(tool)) {
                item = candidate;
                break;
            }
        }
        // Rejection always fails. Output starting with "Error" fails, as does an exit code whose
        // first digit is 1 to 9; "Exit Code: 0" passes. The (?s) flag lets the rest of the output
        // span lines.
        boolean failed = rejected || (output != null
            && (output.startsWith("Error") || output.matches("(?s)^Exit Code: [1-9].*")));
        if (item == null) {
            // Completion without a matching start.
            String[] meta = TOOLS.containsKey(tool) ? TOOLS.get(tool) : new String[] {"🔧", tool};
            item = ChatItem.event(meta[0], meta[1], "", ChatItem.Tone.NORMAL);
            item.tool = tool;
            addActivity(item);
        }
        item.running = false;
        if (rejected) {
            item.icon = "⛔";
        }
        item.tone = failed ? ChatItem.Tone.ERROR : ChatItem.Tone.NORMAL;
        String body = output == null ? "" : output;
        // For example, a 5000-character output keeps its first 4000 characters followed by a new
        // line and an ellipsis.
        item.detail = body.length() > DETAIL_MAX_CHARS
            ? body.substring(0, DETAIL_MAX_CHARS) + "\n…" : body;
        changed(item);
    }

    private void planCreated(JSONArray steps) {
        if (steps == null) {
            return;
        }
        // Entries that are not objects are skipped. Each step becomes its own activity card with
        // an open circle until a status event arrives.
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step == null) {
                continue;
            }
            ChatItem item = ChatItem.event("○", "Étape " + step.optInt("step") + " · "
                + step.optString("description"), "", ChatItem.Tone.NORMAL);
            planSteps.put(step.optInt("step"), item);
            addActivity(item);
        }
    }

    private void planStep(JSONObject event) {
        // Events for step numbers never announced by plan_created are ignored.
        ChatItem item = planSteps.get(event.optInt("step"));
        if (item == null) {
            return;
        }
        // Each known status sets icon, spinner and tone together. Unknown statuses change nothing,
        // but the card is still redrawn.
        switch (event.optString("status")) {
            case "running":
                item.icon = "▶";
                item.running = true;
                break;
            case "done":
                item.icon = "✓";
                item.running = false;
                item.tone = ChatItem.Tone.OK;
                break;
            case "blocked":
                item.icon = "⏸";
                item.running = false;
                item.tone = ChatItem.Tone.ERROR;
                break;
            case "error":
                item.icon = "✗";
                item.running = false;
                item.tone = ChatItem.Tone.ERROR;
                break;
            default:
        }
        changed(item);
    }

    private void memories(JSONArray memories) {
        // An absent or empty list adds no card.
        if (memories == null || memories.length() == 0) {
            return;
        }
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < memories.length(); i++) {
            detail.append("• ").append(memories.optString(i)).append('\n');
        }
        int count = memories.length();
        // The title agrees in number: 1 gives the singular form and 3 gives the plural.
        addActivity(ChatItem.event("🧠", count + (count > 1 ? " souvenirs utilisés" : " souvenir utilisé"),
            detail.toString().trim(), ChatItem.Tone.NORMAL));
    }

    // ---- questions and approvals ----

    private void question(JSONObject question) {
        if (question == null) {
            return;
        }
        // Options are copied as strings in their given order; a question without options gets an
        // empty list.
        ChatItem item = new ChatItem(ChatItem.Type.QUESTION);
        item.questionId = question.optString("id");
        item.text.append(question.optString("text"));
        item.reason = question.optString("reason");
        JSONArray options = question.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                item.options.add(options.optString(i));
            }
        }
        // Setting the pending question switches the composer into answer mode through
        // updateComposer below.
        pendingQuestion = item;
        addActivity(item);
        updateComposer();
    }

    private void resolveQuestion(String id, String status) {
        // Closes only the first question card whose id matches; an unknown id changes nothing.
        for (ChatItem item : items) {
            if (item.type == ChatItem.Type.QUESTION && item.questionId.equals(id)) {
                closeQuestion(item, status);
                return;
            }
        }
    }

    private void closeQuestion(ChatItem item, String status) {
        item.resolved = true;
        item.status = status;
        // Clears the composer's answer mode only when it points at this card, leaving any newer
        // pending question untouched.
        if (pendingQuestion == item) {
            pendingQuestion = null;
        }
        changed(item);
        updateComposer();
    }

    private static String closedLabel(String reason) {
        if ("cancelled".equals(reason)) {
            return "Question annulée : la tâche s'arrête.";
        }
        if ("timeout".equals(reason)) {
            return "Sans réponse dans le délai : la tâche s'arrête.";
        }
        return "Question fermée.";
    }

    @Override
    public void onAnswer(ChatItem question, String answer) {
        // Repeated taps or late answers on a settled card are ignored.
        if (question.resolved) {
            return;
        }
        // The card is settled before the network call returns, so a second answer cannot be sent
        // while the first is in flight.
        question.resolved = true;
        question.status = "Envoi de la réponse…";
        changed(question);
        pendingQuestion = null;
        updateComposer();
        // The thinking indicator returns because the backend resumes work once it has the answer.
        showTyping();
        final BelvaTiaClient target = client;
        io.execute(() -> {
            try {
                target.answerQuestion(question.questionId, answer, false);
            } catch (Exception e) {
                // A failed delivery overwrites the sending status with the error; the question
                // stays resolved.
                ui.post(() -> closeQuestion(question, "Réponse non transmise : " + e.getMessage()));
            }
        });
    }

    @Override
    public void onCancelQuestion(ChatItem question) {
        if (question.resolved) {
            return;
        }
        // The card is closed locally first; an empty answer with the cancel flag set asks the
        // backend to stop the task.
        closeQuestion(question, "Arrêt demandé…");
        final BelvaTiaClient target = client;
        io.execute(() -> {
            try {
                target.answerQuestion(question.questionId, "", true);
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "Arrêt non transmis : "
                    + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void approval(JSONObject action) {
        if (action == null) {
            return;
        }
        ChatItem item = new ChatItem(ChatItem.Type.APPROVAL);
        item.actionId = action.optString("id");
        JSONObject details = action.optJSONObject("details");
        String tool = action.optString("type");
        // The approval's action type is looked up like a tool name, with the same wrench fallback.
        String[] meta = TOOLS.containsKey(tool) ? TOOLS.get(tool) : new String[] {"🔧", tool};
        item.title = meta[0] + "  " + meta[1] + " · " + target(details);
        try {
            // Details are pretty-printed with an indent of 2; if that throws, their plain string
            // form is used instead.
            item.detail = details == null ? "" : details.toString(2);
        } catch (JSONException e) {
            item.detail = String.valueOf(details);
        }
        // Long details are cut the same way as tool output.
        if (item.detail.length() > DETAIL_MAX_CHARS) {
            item.detail = item.detail.substring(0, DETAIL_MAX_CHARS) + "\n…";
        }
        addActivity(item);
    }

    private void resolveApproval(String id, String status) {
        // Updates only the first approval card with a matching id; an unknown id changes nothing.
        for (ChatItem item : items) {
            if (item.type == ChatItem.Type.APPROVAL && item.actionId.equals(id)) {
                item.resolved = true;
                item.status = status;
                changed(item);
                return;
            }
        }
    }

    @Override
    public void onApprove(ChatItem approval, boolean approved) {
        if (approval.resolved) {
            return;
        }
        // The decision is shown at once; delivery happens in the background.
        approval.resolved = true;
        approval.status = approved ? "Approuvé." : "Refusé.";
        changed(approval);
        final BelvaTiaClient target = client;
        io.execute(() -> {
            try {
                target.approve(approval.actionId, approved);
            } catch (Exception e) {
                ui.post(() -> {
                    // A failed delivery replaces the decision text with the error, and the card
                    // stays resolved.
                    approval.status = "Décision non transmise : " + e.getMessage();
                    changed(approval);
                });
            }
        });
    }

    @Override
    public void onCopy(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("BelvaTia", text));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- list management ----

    private void showTyping() {
        // Only one indicator exists at a time, so repeated calls neither reset the timer nor add a
        // second card.
        if (typing != null) {
            return;
        }
        turnStartedAt = System.currentTimeMillis();
        typing = new ChatItem(ChatItem.Type.TYPING);
        typing.title = getString(R.string.thinking_label, 0);
        add(typing);
        // The first tick comes after one second, replacing the zero shown initially.
        ui.postDelayed(typingTicker, 1000);
    }

    private void hideTyping() {
        if (typing == null) {
            return;
        }
        ui.removeCallbacks(typingTicker);
        // Looked up by identity at removal time, since cards added later do not move it but it may
        // not be last.
        int position = items.indexOf(typing);
        typing = null;
        if (position >= 0) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }

    private void updateComposer() {
        boolean busy = currentCall != null;
        boolean hasText = input.getText() != null && input.getText().toString().trim().length() > 0;
        // In answer mode the button sends only non-blank text. Otherwise a busy stream keeps it
        // enabled as stop even with an empty input.
        if (pendingQuestion != null) {
            input.setHint(R.string.hint_answer);
            sendButton.setIconResource(R.drawable.ic_send);
            sendButton.setEnabled(hasText);
        } else {
            input.setHint(R.string.hint_message);
            sendButton.setIconResource(busy ? R.drawable.ic_stop : R.drawable.ic_send);
            sendButton.setContentDescription(busy ? getString(R.string.stop) : getString(R.string.send));
            sendButton.setEnabled(busy || hasText);
        }
        emptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void add(ChatItem item) {
        // Appends at the end and then scrolls only if the user is already near the bottom.
        items.add(item);
        adapter.notifyItemInserted(items.size() - 1);
        emptyState.setVisibility(View.GONE);
        scrollToEnd(false);
    }

    private void changed(ChatItem item) {
        // Searches from the end, where active cards usually are; a card no longer in the list is
        // ignored.
        int position = items.lastIndexOf(item);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
            // Content grew under the bottom edge: keep pinned if we were there.
            if (position == items.size() - 1 && !list.canScrollVertically(1)) {
                scrollToEnd(false);
            }
        }
    }

    private void scrollToEnd(boolean force) {
        if (items.isEmpty()) {
            return;
        }
        int last = items.size() - 1;
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Scrolls when forced, when the last visible card is within two of the end, or before
        // layout has placed any card. For example, with 10 cards, a last visible position of 7
        // scrolls but 6 does not.
        if (force || lastVisible >= last - 2 || lastVisible == RecyclerView.NO_POSITION) {
            // Posted so the scroll runs after the pending adapter change is laid out, and it reads
            // the size again at that time.
            list.post(() -> list.scrollToPosition(items.size() - 1));
        }
    }

    // ---- formatting helpers ----

    private static String target(JSONObject arguments) {
        if (arguments == null) {
            return "";
        }
        // Keys are tried in this order, so a path wins over a command or a query when several are
        // present.
        String[] keys = {"path", "file_path", "filepath", "file", "command", "cmd",
            "query", "pattern", "glob_pattern", "name", "url", "question"};
        for (String key : keys) {
            String value = arguments.optString(key, "");
            if (!value.isEmpty()) {
                return shorten(value);
            }
        }
        // Otherwise the first non-empty string value is used, in the object's key iteration order;
        // values that are not strings are skipped.
        Iterator<String> it = arguments.keys();
        while (it.hasNext()) {
            Object value = arguments.opt(it.next());
            if (value instanceof String && !((String) value).isEmpty()) {
                return shorten((String) value);
            }
        }
        return "";
    }

    private static String shorten(String value) {
        // New lines become spaces so the title stays on one line. A 100-character value keeps its
        // first 80 characters followed by an ellipsis.
        String oneLine = value.replace('\n', ' ');
        return oneLine.length() > 80 ? oneLine.substring(0, 80) + "…" : oneLine;
    }

    private static String newSessionId() {
        // Random per conversation; newConversation replaces it, so each new chat starts a separate
        // session.
        return "android_" + UUID.randomUUID();
    }
}
