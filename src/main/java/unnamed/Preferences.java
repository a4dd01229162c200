/*
 * Wraps one private SharedPreferences file, named by the caller, that holds strings, integers and
 * objects stored as JSON. Every write uses commit, which blocks until the change is stored.
 * getObject parses a stored string with Gson.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class Preferences {

    private final SharedPreferences preferences;

    public Preferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public final void putInt(String key, Integer value) {
        // value is unboxed, so a null Integer throws NullPointerException, and the same holds for
        // defaultValue in getInt.
        preferences.edit().putInt(key, value.intValue()).commit();
    }

    public final void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public final String getString(String key) {
        return preferences.getString(key, null);
    }

    public final String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public final <T> T getObject(String key, Class<T> type) {
        String string = preferences.getString(key, null);
        // A missing key returns null without calling Gson. A stored string that is not valid JSON
        // for the type makes Gson throw JsonSyntaxException.
        if (string == null) {
            return null;
        }
        return new Gson().fromJson(string, type);
    }

    public final Integer getInt(String key, Integer defaultValue) {
        return Integer.valueOf(preferences.getInt(key, defaultValue.intValue()));
    }

    public final boolean contains(String key) {
        // Entries of any type count, including those stored by putInt.
        return preferences.contains(key);
    }
}
