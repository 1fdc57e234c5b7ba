package com.selrinix.mapcorepersistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Android manager which stores primitives via the Android shared preference concept. An instance
 * can be created via the calling the {@link #instance(Context)} or
 * {@link #instance(Context, String)} method.
 */
public class MapCorePersistenceManager {

    private static final String MAP_PREFERENCES = "MAP_PREFERENCES";
    private Context context;
    private String sharedPreferencesFile;

    private MapCorePersistenceManager() {
    }

    /**
     * Constructor for the persistence manager with set shared preferences file.
     *
     * @param context              The {@link Context}.
     * @param sharedPreferencesFil The file which is used in this persistence manager.
     */
    private MapCorePersistenceManager(Context context, final String sharedPreferencesFil) {
        this.context = context;
        this.sharedPreferencesFile = sharedPreferencesFil;
    }

    /**
     * Creates a default instance of the {@link MapCorePersistenceManager}.
     *
     * @param context The {@link Context}.
     * @return The persistence manager instance.
     */
    public static MapCorePersistenceManager instance(final Context context) {
        return new MapCorePersistenceManager(context, MAP_PREFERENCES);
    }

    /**
     * Creates an new instance of the {@link MapCorePersistenceManager} with the provided file
     * name.
     *
     * @param context           The {@link Context}.
     * @param sharedPreferencesFile The file name which is used as preferences file.
     * @return The persistence manager instance.
     */
    public static MapCorePersistenceManager instance(final Context context,
            final String sharedPreferencesFile) {
        return new MapCorePersistenceManager(context, sharedPreferencesFile);
    }

    /**
     * Returns all keys and values which are stored in the shared preferences.
     *
     * @return All key and value pairs.
     */
    public Map<String, ?> listAll() {
        return sharedPreferences().getAll();
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key.
     */
    public String lookupString(final String key) {
        return this.sharedPreferences().getString(key, null);
    }

    /**
     * Looks up the given key and returns the value or a default value if not found or null.
     *
     * @param key          Key to search.
     * @param defaultValue Default value is return if the value of the key is not found or null.
     * @return The value of the key or default value.
     */
    public String lookupString(final String key, final String defaultValue) {
        return this.sharedPreferences().getString(key, defaultValue);
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key and if not found returns -1.
     */
    public Integer lookupInt(final String key) {
        return this.sharedPreferences().getInt(key, -1);
    }

    /**
     * Looks up the given key and returns the value or a default value if not found or null.
     *
     * @param key          Key to search.
     * @param defaultValue Default value is return if the value of the key is not found or null.
     * @return The value of the key or default value.
     */
    public Integer lookupInt(final String key, final int defaultValue) {
        return this.sharedPreferences().getInt(key, defaultValue);
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key and if not found returns -1.
     */
    public float lookupFloat(final String key) {
        return this.sharedPreferences().getFloat(key, -1f);
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key and if not found returns -1.
     */
    public Long lookupLong(final String key) {
        return this.sharedPreferences().getLong(key, -1L);
    }

    /**
     * Looks up the given key and returns the value or a default value if not found or null.
     *
     * @param key          Key to search.
     * @param defaultValue Default value is return if the value of the key is not found or null.
     * @return The value of the key or default value.
     */
    public Long lookupLong(final String key, final Long defaultValue) {
        if (defaultValue == null && !this.sharedPreferences().contains(key)) {
            return null;
        }
        return this.sharedPreferences().getLong(key, defaultValue == null ? -1L : defaultValue);
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key and if not found returns an empty set.
     */
    public Set<String> lookupStringSet(final String key) {
        return this.sharedPreferences().getStringSet(key, new HashSet<>(0));
    }

    /**
     * Looks up the given key and returns the value.
     *
     * @param key Key to search.
     * @return The value of the key and if not found returns false.
     */
    public Boolean lookupBoolean(final String key) {
        return this.sharedPreferences().getBoolean(key, false);
    }

    /**
     * Stores the set of string under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final Set<String> value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Stores the long value under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final long value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Stores the float value under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final float value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Stores the boolean value under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final Boolean value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Stores the String value under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final String value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stores the integer value under the given key.
     *
     * @param key   Name for storage key.
     * @param value Value of storage key.
     */
    public void store(final String key, final int value) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Removes the given storage key.
     *
     * @param key key to find.
     */
    public void remove(final String key) {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes all stored keys.
     */
    public void clear() {
        final SharedPreferences.Editor editor = this.sharedPreferencesEditor();
        editor.clear();
        editor.commit();
    }

    private SharedPreferences sharedPreferences() {
        return this.context.getSharedPreferences(this.sharedPreferencesFile,
                Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor sharedPreferencesEditor() {
        return this.sharedPreferences().edit();
    }

}
