/*
 * Stores the client's connection and interaction settings in a private SharedPreferences file.
 * Each getter returns a built-in default until a value has been saved. Writes go through apply(),
 * which returns at once and commits to disk in the background, while later reads from the same
 * preferences see the new values.
 */
package com.belvatia.remote;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists only client-side connection and interaction defaults. */
public final class Prefs {
    private static final String NAME = "belvatia_remote";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_WORKSPACE = "workspace_path";
    private static final String KEY_AUTO_APPROVE = "auto_approve";
    private static final String KEY_MODE = "mode";
    private static final String KEY_MODEL = "model";
    private static final String KEY_PROVIDER = "provider";

    private final SharedPreferences sp;

    public Prefs(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String serverUrl() {
        // The saved value was already normalised by saveConnection.
        return sp.getString(KEY_SERVER, BuildConfig.DEFAULT_SERVER_URL);
    }

    public String workspace() {
        return sp.getString(KEY_WORKSPACE, BuildConfig.DEFAULT_WORKSPACE);
    }

    /**
     * Auto-approve is off by default and the mode is "code"; model and provider are "" until a
     * model is chosen.
     */
    public boolean autoApprove() { return sp.getBoolean(KEY_AUTO_APPROVE, false); }
    public String mode() { return sp.getString(KEY_MODE, "code"); }
    public String model() { return sp.getString(KEY_MODEL, ""); }
    public String provider() { return sp.getString(KEY_PROVIDER, ""); }

    public void saveConnection(String server, String workspace, boolean autoApprove) {
        // The server URL is normalised and the workspace trimmed before storing; workspace must
        // not be null.
        sp.edit()
            .putString(KEY_SERVER, normalizeUrl(server))
            .putString(KEY_WORKSPACE, workspace.trim())
            .putBoolean(KEY_AUTO_APPROVE, autoApprove)
            .apply();
    }

    public void saveMode(String mode) { sp.edit().putString(KEY_MODE, mode).apply(); }

    public void saveModel(String id, String provider) {
        // Id and provider are written in one edit so they are always saved as a pair.
        sp.edit().putString(KEY_MODEL, id).putString(KEY_PROVIDER, provider).apply();
    }

    static String normalizeUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
