/*
 * Drives SettingsActivity under Robolectric against a ScriptedBackend listening on a free port of
 * 127.0.0.1. The tests check that edits are normalised and saved, that the back arrow discards
 * them, and that the connection test reports success or failure with the matching colour. Before
 * each test, the backend address and a workspace are saved in Prefs. open builds the activity and
 * keeps its controller so that the @After method can tear the activity down before it stops the
 * server.
 */
package com.belvatia.remote;

import static com.belvatia.remote.ChatScreenTest.click;
import static com.belvatia.remote.ChatScreenTest.text;
import static com.belvatia.remote.ChatScreenTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen's jobs: edit and save the connection, test it against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    ScriptedBackend backend;
    Prefs prefs;
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;

    /**
     * Runs before each test; the saved url is what the screen shows on open, and its port differs
     * from run to run because ScriptedBackend binds port 0.
     */
    @Before
    public void saveServerAddress() throws Exception {
        backend = new ScriptedBackend();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.saveConnection(backend.url(), "C:\\work\\demo", false);
    }

    @After
    public void close() {
        // controller stays null when a test never calls open, as in serverAddressesAreNormalised,
        // so the null check avoids a NullPointerException there.
        if (controller != null) controller.pause().stop().destroy();
        backend.close();
    }

    @Test
    public void editAndSaveTheConnectionSettings() {
        // Reaches the settings screen the way a user does, through the chat toolbar's menu;
        // Robolectric only records the started intent, so the test opens it itself with
        // open(next).
        ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class).setup();
        ((MaterialToolbar) chat.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent next = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        chat.pause().stop().destroy();

        open(next);
        assertEquals(backend.url(), text(activity.findViewById(R.id.serverUrl)));
        assertEquals("C:\\work\\demo", text(activity.findViewById(R.id.workspacePath)));
        MaterialSwitch autoApprove = activity.findViewById(R.id.autoApprove);
        assertFalse(autoApprove.isChecked());
        ((TextView) activity.findViewById(R.id.serverUrl)).setText(" pc.local:8003// ");
        ((TextView) activity.findViewById(R.id.workspacePath)).setText("  D:\\projet  ");
        // The switch starts unchecked (asserted above), so one click turns auto-approve on before
        // saving.
        click(autoApprove);
        click(activity.findViewById(R.id.saveButton));
        assertTrue(activity.isFinishing());
        assertEquals("http://pc.local:8003", prefs.serverUrl());
        assertEquals("D:\\projet", prefs.workspace());
        assertTrue(prefs.autoApprove());
    }

    @Test
    public void theBackArrowClosesWithoutSaving() {
        open(null);
        ((TextView) activity.findViewById(R.id.serverUrl)).setText("ailleurs:1");
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation arrow is looked up as an ImageButton child of the toolbar, since it is
        // not fetched by id here.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
        assertTrue(activity.isFinishing());
        // The typed "ailleurs:1" was dropped, so the saved address is unchanged.
        assertEquals(backend.url(), prefs.serverUrl());
    }

    @Test
    public void testTheConnection() {
        // Saves port 1, which nothing answers, so a success proves the test button uses the typed
        // address and not the saved one.
        prefs.saveConnection("http://127.0.0.1:1", "", false);
        open(null);
        TextView result = activity.findViewById(R.id.testResult);
        ((TextView) activity.findViewById(R.id.serverUrl)).setText(backend.url());
        click(activity.findViewById(R.id.testButton));
        // The result is polled with waitUntil instead of being read right after the click.
        waitUntil(() -> text(result).startsWith("Backend joignable"));
        // Expected text follows ScriptedBackend's default health JSON: status ok, active_providers
        // [ollama], providers.ollama true.
        assertEquals("Backend joignable (ok).\nFournisseurs actifs : ollama\nOllama : connecté.", text(result));
        assertEquals(ContextCompat.getColor(activity, R.color.nb_ok), result.getCurrentTextColor());

        // an unreachable address, typed and not saved
        ((TextView) activity.findViewById(R.id.serverUrl)).setText("127.0.0.1:1");
        click(activity.findViewById(R.id.testButton));
        waitUntil(() -> text(result).startsWith("Échec : "));
        assertTrue(text(result).contains("Vérifie que le téléphone est sur le même réseau que le PC"));
        assertEquals(ContextCompat.getColor(activity, R.color.nb_error), result.getCurrentTextColor());
        // Testing a connection saves nothing: the stored URL is still the one written at the start
        // of this test.
        assertEquals("http://127.0.0.1:1", prefs.serverUrl());
        // Only the first test reached the backend, because the second went to port 1, so exactly
        // one health request is recorded.
        assertEquals(1, backend.bodies("GET /api/health").size());
    }

    @Test
    public void serverAddressesAreNormalised() {
        assertEquals("http://pc.local:8003", Prefs.normalizeUrl("  pc.local:8003/ "));
        assertEquals("https://pc.local", Prefs.normalizeUrl("https://pc.local///"));
        assertEquals("http://pc.local", Prefs.normalizeUrl("http://pc.local"));
        // Blank input and null both normalise to "".
        assertEquals("", Prefs.normalizeUrl("  "));
        assertEquals("", Prefs.normalizeUrl(null));
    }

    void open(Intent intent) {
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
    }
}
