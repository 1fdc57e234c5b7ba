package com.selrinix.mappersistenceweb;

import android.content.Context;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.webview.web.MapCoreWebViewHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web interface to store, look up and remove persistent values from the web content.
 * <ul>
 *  <li> An error response is sent for unknown actions.</li>
 * </ul>
 */
public class MapCorePersistenceWebInterface extends MapCoreWebViewHandler {
    // Debug
    private static final String LOG_TAG = MapCorePersistenceWebInterface.class.getSimpleName();

    /**
     * Field names in the JSON args. Responses also carry lookup results under "value".
     */
    public static final String JSON_KEY = "key";
    public static final String JSON_VALUE = "value";

    /**
     * Handles a call from the web content to store, look up or remove a persistent value.
     * The callbacks contains the success/failure calls for the given methods.
     *
     * @param ctx      context
     * @param action   The action to call on interface (storeBoolean, storeString, storeFloat, storeInteger, storeLong,
     *                 lookupBoolean, lookupString, lookupFloat, lookupInteger, lookupLong, remove)
     * @param callback The id of the callback to send success/failure information.
     * @param args     The arguments for the call, JSON format
     * @param listener The event listener of the calling web view
     */
    @Override
    public void exec(final Context ctx, final String action, final String callback, final String args, final MapEventListenerInterface listener) {

        // listener of the calling web view
        setListener(listener);
        // key is null when args are null, empty, not valid JSON, lack a string "key" or, for store
        // actions, lack "value". In that case no action runs and no callback is sent at all.
        String key = null;
        Object value = null;

        if (args != null && args.length() > 0) {
            try {
                JSONObject json = new JSONObject(args);
                key = (String) json.get(JSON_KEY);
                // A value is read only for store actions; lookups and remove need just the key.
                if(action.startsWith("store")){
                    value = json.get(JSON_VALUE);
                }
            } catch (JSONException | ClassCastException ignored) {
                key = null;
            }
        }

        if (key != null) {
            // check which action should be performed
            if ("lookupBoolean".equalsIgnoreCase(action)) {
                lookupBoolean(ctx, callback, key);
            } else if ("lookupString".equalsIgnoreCase(action)) {
                lookupString(ctx, callback, key);
            } else if ("lookupFloat".equalsIgnoreCase(action)) {
                // lookupFloat yields a primitive, so its response always has a value field. The
                // boxed lookups omit the field when the result is null.
                lookupFloat(ctx, callback, key);
            } else if ("lookupInteger".equalsIgnoreCase(action)) {
                lookupInteger(ctx, callback, key);
            } else if ("lookupLong".equalsIgnoreCase(action)) {
                lookupLong(ctx, callback, key);
            } else if ("storeBoolean".equalsIgnoreCase(action) && value instanceof Boolean) {
                storeBoolean(ctx, callback, key, (Boolean) value);
            } else if ("storeString".equalsIgnoreCase(action) && value instanceof String) {
                storeString(ctx, callback, key, (String) value);
            } else if ("storeFloat".equalsIgnoreCase(action)) {
                // JSON numbers are parsed as Integer, Long or Double
                storeFloat(ctx, callback, key, value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : (Float) value);
            } else if ("storeInteger".equalsIgnoreCase(action) && value instanceof Integer) {
                storeInteger(ctx, callback, key, (Integer) value);
            } else if ("storeLong".equalsIgnoreCase(action)) {
                // JSON integers that fit in an int arrive as Integer and are widened here: 42
                // becomes 42L, while 3.9 arrives as Double and becomes 3L.
                storeLong(ctx, callback, key, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (Long) value);
            } else if ("remove".equalsIgnoreCase(action)) {
                remove(ctx, callback, key);
            } else if (callback != null) {
                handleCallbacks(callback, error());
            }
        }
    }

    /**
     * Looks for a persistent {@link Boolean}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void lookupBoolean(final Context ctx, final String callback, final String key) {
        // get boolean value
        Boolean retval = MapCorePersistenceManager.instance(ctx).lookupBoolean(key);
        // create result and send callback
        executeCallback(callback, retval);
    }

    /**
     * Looks for a persistent {@link String}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void lookupString(final Context ctx, final String callback, final String key) {
        // get string value
        String retval = MapCorePersistenceManager.instance(ctx).lookupString(key);
        // create result and send callback
        executeCallback(callback, retval);
    }

    /**
     * Looks for a persistent {@link Float}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void lookupFloat(final Context ctx, final String callback, final String key) {
        // get float value
        float retval = MapCorePersistenceManager.instance(ctx).lookupFloat(key);
        // create result and send callback
        executeCallback(callback, retval);
    }

    /**
     * Looks for a persistent {@link Integer}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void lookupInteger(final Context ctx, final String callback, final String key) {
        // get int value
        Integer retval = MapCorePersistenceManager.instance(ctx).lookupInt(key);
        // create result and send callback
        executeCallback(callback, retval);
    }

    /**
     * Looks for a persistent {@link Long}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void lookupLong(final Context ctx, final String callback, final String key) {
        // get long value
        Long retval = MapCorePersistenceManager.instance(ctx).lookupLong(key);
        // create result and send callback
        executeCallback(callback, retval);
    }

    /**
     * Stores a persistent {@link Boolean}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     * @param value    The value.
     */
    protected void storeBoolean(final Context ctx, final String callback, final String key, final Boolean value) {
        // store boolean value
        MapCorePersistenceManager.instance(ctx).store(key, value);
        // create empty result and send callback
        if (callback != null) {
            // Store and remove report success with no value field.
            executeCallback(callback);
        }
    }

    /**
     * Stores a persistent {@link String}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     * @param value    The value.
     */
    protected void storeString(final Context ctx, final String callback, final String key, final String value) {
        // store string value
        MapCorePersistenceManager.instance(ctx).store(key, value);
        // create empty result and send callback
        if (callback != null) {
            executeCallback(callback);
        }
    }

    /**
     * Stores a persistent {@link Float}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     * @param value    The value.
     */
    protected void storeFloat(final Context ctx, final String callback, final String key, final Float value) {
        // store float value
        MapCorePersistenceManager.instance(ctx).store(key, value.floatValue());
        // create empty result and send callback
        if (callback != null) {
            executeCallback(callback);
        }
    }

    /**
     * Stores a persistent {@link Integer}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     * @param value    The value.
     */
    protected void storeInteger(final Context ctx, final String callback, final String key, final Integer value) {
        // store integer value
        MapCorePersistenceManager.instance(ctx).store(key, value.intValue());
        // create empty result and send callback
        if (callback != null) {
            executeCallback(callback);
        }
    }

    /**
     * Stores a persistent {@link Long}.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     * @param value    The value.
     */
    protected void storeLong(final Context ctx, final String callback, final String key, final Long value) {
        // store long value
        MapCorePersistenceManager.instance(ctx).store(key, value.longValue());
        // create empty result and send callback
        if (callback != null) {
            executeCallback(callback);
        }
    }

    /**
     * Removes a persistent value.
     *
     * @param ctx      The current context.
     * @param callback The id of the callback.
     * @param key      The key.
     */
    protected void remove(final Context ctx, final String callback, final String key) {
        // remove value
        MapCorePersistenceManager.instance(ctx).remove(key);
        // create empty result and send callback
        if (callback != null) {
            executeCallback(callback);
        }
    }

    /**
     * Executes the success callback for the action.
     *
     * @param callback The id of the callback.
     */
    protected void executeCallback(final String callback) {
        // A null result means the success JSON carries no "value" entry.
        executeCallback(callback, null);
    }

    /**
     * Executes the success callback for the action.
     *
     * @param callback The id of the callback.
     * @param result   The result entry, can be <code>null</code>
     */
    protected void executeCallback(final String callback, final Object result) {
        // The base success() payload is parsed and extended, so its fields remain and "value" is
        // added alongside them.
        try {
            // create result and send callback
            JSONObject retval = new JSONObject(success());
            // A null lookup result is sent as a success without a value, not as an error.
            if (result != null) {
                retval.put(JSON_VALUE, result);
            }
            // If success() is not valid JSON, the exception is swallowed and no callback is sent.
            handleCallbacks(callback, retval.toString());
        } catch (JSONException ex) { /* NOP */ }
    }
}
