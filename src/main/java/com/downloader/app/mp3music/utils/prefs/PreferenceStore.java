package com.downloader.app.mp3music.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.downloader.app.mp3music.App;

/**
 * The app's key-value settings, kept in its default SharedPreferences file.
 */
public final class PreferenceStore {
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    // Resolved on each call, so it always belongs to the running application.
    private static SharedPreferences prefs() {
        Context context = App.application();
        // The same file name PreferenceManager uses for its default preferences, so both see the
        // same values.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply writes to disk later; a following get already sees the value.
        prefs().edit().putString(key, value).apply();
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        // Only Long keeps its type; anything else is stored as String.valueOf, so Integer 5
        // becomes "5" and null becomes "null".
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * An unset long reads 0; an unset String is null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        // Reading as long a key stored as a String throws ClassCastException.
        if (type == long.class || type == Long.class) {
            return (T) Long.valueOf(prefs().getLong(key, 0L));
        }
        // Any other type gets the String back through an unchecked cast; asking for Integer fails
        // at the caller.
        return (T) prefs().getString(key, null);
    }
}
