/*
 * Shows and edits the stored connection settings: the fields are filled from Prefs when the screen
 * is created, and the Save button writes them back through Prefs and closes the screen. The Test
 * button builds a client from the field text as it stands, calls health() on a background thread
 * and posts a colored status line back to the main thread. The executor and the main-thread
 * Handler are shared by these steps.
 */
package com.belvatia.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings: backend address, default workspace, auto-approve, connection test. */
public final class SettingsActivity extends AppCompatActivity {

    private Prefs prefs;
    private TextInputEditText serverUrl;
    private TextInputEditText workspace;
    private MaterialSwitch autoApprove;
    private TextView testResult;
    /**
     * A single thread runs probes one at a time, in the order the Test button was clicked, so the
     * main thread never blocks on the network.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results must be posted through this main-looper Handler, because views may only
     * be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = new Prefs(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        serverUrl = findViewById(R.id.serverUrl);
        workspace = findViewById(R.id.workspacePath);
        autoApprove = findViewById(R.id.autoApprove);
        testResult = findViewById(R.id.testResult);

        serverUrl.setText(prefs.serverUrl());
        workspace.setText(prefs.workspace());
        autoApprove.setChecked(prefs.autoApprove());

        findViewById(R.id.testButton).setOnClickListener(v -> testConnection());
        findViewById(R.id.saveButton).setOnClickListener(v -> {
            // The saved values pass through text(), so they are trimmed and never null.
            prefs.saveConnection(text(serverUrl), text(workspace), autoApprove.isChecked());
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Shuts down the executor so it does not outlive the activity; probes still queued are
        // dropped.
        io.shutdownNow();
        super.onDestroy();
    }

    /** Probe the backend so the user can verify the remote link from the phone itself. */
    private void testConnection() {
        // Uses the unsaved field text, so an address can be tested before it is saved.
        BelvaTiaClient client = new BelvaTiaClient(text(serverUrl));
        testResult.setTextColor(ContextCompat.getColor(this, R.color.nb_muted));
        testResult.setText("Connexion à " + client.baseUrl() + "…");
        io.execute(() -> {
            try {
                JSONObject h = client.health();
                JSONObject providers = h.optJSONObject("providers");
                JSONArray active = h.optJSONArray("active_providers");
                // optBoolean returns false when the key is absent, and a missing providers object
                // also gives false.
                boolean ollama = providers != null && providers.optBoolean("ollama");
                // join keeps JSON quotes, so ["a","b"] becomes "a", "b" and the replace call turns
                // it into a, b.
                final String message = "Backend joignable (" + h.optString("status") + ").\n"
                        + "Fournisseurs actifs : " + (active == null ? "aucun" : active.join(", ").replace("\"", ""))
                        + "\n" + (ollama ? "Ollama : connecté." : "Ollama : non connecté (démarre Ollama avant le backend).");
                ui.post(() -> show(message, R.color.nb_ok));
            } catch (Exception e) {
                final String message = "Échec : " + e.getMessage()
                        + "\nVérifie que le téléphone est sur le même réseau que le PC, "
                        + "que le backend tourne et que le pare-feu Windows autorise le port.";
                ui.post(() -> show(message, R.color.nb_error));
            }
        });
    }

    private void show(String message, int color) {
        testResult.setTextColor(ContextCompat.getColor(this, color));
        testResult.setText(message);
    }

    private static String text(TextInputEditText field) {
        // Turns a null Editable into "" and trims whitespace, so "  abc " becomes "abc".
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
