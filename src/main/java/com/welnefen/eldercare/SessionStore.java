/*
 * Wraps the private elder_session SharedPreferences file with typed getters and setters for login
 * tokens, role, linked parent id, wake-word flag and interface mode.
 */
package com.welnefen.eldercare;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    private static final String NAME = "elder_session";
    private final SharedPreferences prefs;

    SessionStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    String token() {
        // A missing key reads as an empty string, which the companion service and boot receiver
        // treat as signed out.
        return prefs.getString("access_token", "");
    }

    String refreshToken() {
        return prefs.getString("refresh_token", "");
    }

    String role() {
        return prefs.getString("role", "");
    }

    int parentId() {
        return prefs.getInt("parent_id", 0);
    }

    boolean wakeWordEnabled() {
        return prefs.getBoolean("wake_word_enabled", false);
    }

    String interfaceMode() {
        return prefs.getString("interface_mode", "elder");
    }

    void saveTokens(String accessToken, String refreshToken) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following read already sees the new tokens.
        prefs.edit()
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .apply();
    }

    void saveRole(String role) {
        prefs.edit().putString("role", role).apply();
    }

    void saveParent(int parentId) {
        prefs.edit().putInt("parent_id", parentId).apply();
    }

    void saveWakeWordEnabled(boolean enabled) {
        prefs.edit().putBoolean("wake_word_enabled", enabled).apply();
    }

    void saveInterfaceMode(String mode) {
        prefs.edit().putString("interface_mode", mode).apply();
    }

    void clear() {
        // Removes every key, so all getters return their defaults and the companion service's next
        // poll skips its request.
        prefs.edit().clear().apply();
    }
}
