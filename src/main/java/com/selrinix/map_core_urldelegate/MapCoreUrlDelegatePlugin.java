package com.selrinix.map_core_urldelegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.map_core_urldelegate.model.MapUrlDelegate;
import com.selrinix.map_core_urldelegate.model.MapUrlDelegates;
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcoreconfiguration.model.MapConfigurationModel;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Supports configurable handling of urls received from webview or the native code.
 * <p/>
 * The module reads urlDelegate config from the map core configuration and if there is any applicable urlDelegate configuration for the current url the module does the appropriate handling. Valid handlers are BROWSER, WEBVIEW, NATIVE. Furthermore it is possible to
 * define the behavior in case of unknown url sources the module has no configuration for.
 */
public class MapCoreUrlDelegatePlugin {

    private static final String LOG_TAG = MapCoreUrlDelegatePlugin.class.getSimpleName();

    private static MapCoreUrlDelegatePlugin instance;
    private Context context;

    /**
     * the object to handle urlDelegates
     */
    protected MapUrlDelegates mapUrlDelegates;

    /**
     * the default object to handle urlDelegates
     */
    protected MapUrlDelegate defaultUrlDelegate;

    private MapCoreUrlDelegatePlugin() {
    }

    private MapCoreUrlDelegatePlugin(Context context) {
        this.context = context;
    }

    public static MapCoreUrlDelegatePlugin instance(Context context) {
        if (instance == null) {
            instance = new MapCoreUrlDelegatePlugin(context);
        }
        return instance;
    }

    /**
     * reads the urlDelegates
     *
     * @return the urlDelegates as {@link MapUrlDelegates}
     */
    public MapUrlDelegates readUrlDelegates() {

        if (mapUrlDelegates == null) {

            MapCoreConfigurationPlugin configurationPlugin = MapCoreConfigurationPlugin.instance(context);
            MapConfigurationModel configuration = configurationPlugin.readDefaultConfig();
            String defaultPath = configuration.getUrlDelegate();

            if (defaultPath != null && defaultPath.length() > 6) {
                String jsonString = configurationPlugin.readConfig(defaultPath);

                try {
                    mapUrlDelegates = new GsonBuilder().create().fromJson(jsonString, MapUrlDelegates.class);

                    if (mapUrlDelegates != null && defaultUrlDelegate == null) {
                        defaultUrlDelegate = new MapUrlDelegate();
                        defaultUrlDelegate.setHandler(mapUrlDelegates.getUnknownSources());
                    }
                } catch (JsonSyntaxException jse) {
                    // invalid delegate configuration is ignored
                }
            }
        }

        return mapUrlDelegates;
    }

    /**
     * Looks up the url delegate for the given url and executes the associated default handler.
     *
     * @param url the current url
     * @return <code>true</code> if handler was successfully executed.
     */
    public boolean delegate(String url) {

        // call the lazy init
        MapUrlDelegates urlDelegates = readUrlDelegates();

        if (url == null || urlDelegates == null || urlDelegates.getUrlDelegates().isEmpty()) {
            return false;
        }

        for (MapUrlDelegate delegate : urlDelegates.getUrlDelegates()) {
            if (delegate.isContainsUrl()) {
                if (url.contains(delegate.getUrl())) {
                    return handleDelegate(delegate, url);
                }
            } else {
                if (url.equalsIgnoreCase(delegate.getUrl()) || url.equalsIgnoreCase(delegate.getUrl() + "/")) {
                    return handleDelegate(delegate, url);
                }
            }
        }

        return handleDelegate(defaultUrlDelegate, url);
    }

    private boolean handleDelegate(MapUrlDelegate delegate, String url) {
        MapUrlDelegate.Handler handler = delegate.getHandler();
        if (handler == null) {
            return false;
        }

        // default implementation
        switch (handler) {
            case BROWSER:
                return openInBrowser(url);
            case WEBVIEW:
                return false;
            case NATIVE:
                return openNative(delegate);
        }

        return false;
    }

    /**
     * Open the url delegate in the browser.
     *
     * @param url to be opened
     * @return <code>true</code> if handler was successfully executed.
     */
    protected boolean openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Open the asoociated native plugin.
     * <p>
     * Calls the registry get the associated plugin an perform the configured action with given args. The invocation is done
     * in a fire-and-forget manner.
     *
     * @param urlDelegate the urlDelegate object
     * @return <code>true</code> if the configured native action was successfully executed.
     */
    protected boolean openNative(MapUrlDelegate urlDelegate) {
        MapCorePluginRegistry.instance().callPlugin(
                urlDelegate.getNativePluginName(),
                urlDelegate.getNativePluginAction(),
                null,
                urlDelegate.getNativePluginJsonArgs() == null ? "{}" : urlDelegate.getNativePluginJsonArgs().toString(),
                event -> { });
        return true;
    }

}
