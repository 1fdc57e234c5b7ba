package com.selrinix.mapcoreconfiguration;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.selrinix.mapcoreconfiguration.model.MapConfigurationModel;
import com.selrinix.mapcorefilemanager.MapCoreFileManager;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

/**
 * Core configuration plugin.
 * <p/>
 * The plugin reads and parses the default configuration file and returns a {@link MapConfigurationModel} back to the called instance. The plugin supports local and remote configuration files. For remote configuration the plugin supports a background, async update of the
 * configuration.
 */
public class MapCoreConfigurationPlugin {

	private static final String LOG_TAG = MapCoreConfigurationPlugin.class.getSimpleName();

    private static final String MAP_CORE_DEFAULTCONFIG_SP = "$CLX.MAP.CORE.DEFAULT.CONFIG";
    private static final String MAP_CORE_DEFAULTCONFIG_FILE = "config/mapcoreconfig.json";

    private static MapCoreConfigurationPlugin mapCoreConfigurationPlugin;

    private Context context;

    private MapCoreConfigurationPlugin() {
    }

    private MapCoreConfigurationPlugin(Context context) {
        this.context = context;
    }

    public static MapCoreConfigurationPlugin instance(Context context) {
        if (mapCoreConfigurationPlugin == null) {
            mapCoreConfigurationPlugin = new MapCoreConfigurationPlugin(context.getApplicationContext());
        }
        return mapCoreConfigurationPlugin;
    }

    /**
     * Reads the content of a configuration file, either from the assets (<code>local://</code> prefix) or from a remote url.
     *
     * @param configName name or path of the configuration file
     * @return the configuration content as string or <code>null</code> if something went wrong
     */
    public String readConfig(String configName) {
        String config = null;

        if (configName != null && configName.startsWith("local://")) {
            String filename = configName.replace("local://", "");
            MapCoreFileManager fileManager = MapCoreFileManager.instance(context);
            config = fileManager.readAssetFileAsString(filename);
        } else {
            try {
                config = receiveConfigurationFromUrl(configName);
            } catch (IOException e) {
                // Ok nothing to do
            }
        }

        return config;
    }

    /**
     * Reads a base configuration model based on the default config file. This model defines the base of the application configuration. If there is any custom
     * configuration model with the given type you can use the simple <code>readConfig()</code> or <code>readUrlDelegates()</code> method.
     * <p/>
     * The transformation currently only uses the compile time transformation of the information within the model classes. This might lead to problems if we have
     * elements in the configuration model which are unknown at compile time because they are pushed from the server. In that case the element is ignored and will
     * not be within the resulting object instance.
     *
     * @return {@link MapConfigurationModel} containing the model data or <code>null</code> if something went wrong.
     */
    public MapConfigurationModel readDefaultConfig() {
        MapConfigurationModel output = null;

        MapCoreFileManager fileManager = MapCoreFileManager.instance(context);

        String defaultConfig = fileManager.readAssetFileAsString(MAP_CORE_DEFAULTCONFIG_FILE);

        if (defaultConfig != null) {
            output = transformJsonToObject(defaultConfig);
        }

        if (output != null && output.getRemoteConfigUrl() != null) {
            MapConfigurationModel remoteConfig = updateConfigFromRemoteUrl(output.getRemoteConfigUrl(), output.getLoadRemoteConfigInBackground());

            // take the remote config only if it is newer than the bundled one
            if (remoteConfig != null && remoteConfig.getConfigurationDate().after(output.getConfigurationDate())) {
                output = remoteConfig;
            } else {
                // otherwise store the current bundled config, unless a newer one has been stored meanwhile
                synchronized (this) {
                    MapConfigurationModel storedConfig = transformJsonToObject(readConfigurationFromSharedPreferences());
                    if (storedConfig == null || storedConfig.getConfigurationDate() == null
                            || !storedConfig.getConfigurationDate().after(output.getConfigurationDate())) {
                        persistConfiguration(defaultConfig);
                    }
                }
            }
        }

        return output;
    }

    /**
     * Converts serialized JSON string into the Domain object
     *
     * @param jsonData String that represents Domain object serialized into JSON
     * @return MapConfigurationModel or null
     */
    private MapConfigurationModel transformJsonToObject(String jsonData) {
        MapConfigurationModel model = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(jsonData, MapConfigurationModel.class);

        return model;
    }

    /**
     * Loads and returns MapConfigurationModel from remote url.
     * In initial implementation we'll ignore operation exceptions.
     * <p/>
     * If background flag is set to true, we call the remote URL in an AsyncTask in an background thread.
     * The delayed response is then used to update the local configurations.
     *
     * @param remoteConfigUrl   remote url where to load configuration data
     * @param loadInBackground true if it's allowed to load configuration from the remote url in background.
     *                         In this case only "cached" updated (shared preferences)
     * @return MapConfigurationModel if loading was possible
     */
    private MapConfigurationModel updateConfigFromRemoteUrl(final String remoteConfigUrl, boolean loadInBackground) {
        final String remoteConfig;

        // check if the internet permission is set
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            try {
                if(loadInBackground) {
                    try {
                        new AsyncTask<String,Integer,Void>() {

                            @Override
                            protected Void doInBackground(String... params) {
                                try {
                                    String asyncConfiguration = receiveConfigurationFromUrl(params[0]);
                                    persistRemoteConfig(asyncConfiguration);
                                } catch (IOException e) {
                                    // Ok, error happened with remote config so let's ignore it until next start
                                }
                                return null;
                            }

                        }.execute(remoteConfigUrl);
                    } catch(Exception e) {
                        // no problem could appear on that implementation, but let's take scrutiny
                    }
                    // in background mode return last known configuration from shared preferences
                    return transformJsonToObject(readConfigurationFromSharedPreferences());
                } else {
                    remoteConfig = receiveConfigurationFromUrl(remoteConfigUrl);

                    // in default mode return transformed object
                    return persistRemoteConfig(remoteConfig);
                }
            } catch (IOException e) {
                // Ok, error happened with remote config so let's ignore it until next start
            }
        }

        return null;
    }

    /**
     * Loads remote configuration file from HTTP(s) server.
     * The file is read as string file.
     *
     * @param remoteConfigUrl URL of the remote configuration file
     * @return String returned from remote server via URL provided
     * @throws IOException exception of type IOException if operations in opening connection fail
     */
    private String receiveConfigurationFromUrl(String remoteConfigUrl) throws IOException {
        URL url = new URL(remoteConfigUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        String result;
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            Scanner s = new Scanner(in).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        }
        catch(Exception e)
        {
            result = null;
        }
        finally {
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Persists configuration in Shared Preferences.
     *
     * @param remoteConfig configuration has to contain configuration date
     * @return MapConfigurationModel if persistence was successful else null
     */
    private MapConfigurationModel persistRemoteConfig(String remoteConfig) {
        if (remoteConfig != null) {
            MapConfigurationModel remoteConfigModel = transformJsonToObject(remoteConfig);

            if (remoteConfigModel != null) {
                Date remoteConfigFromUrlDate = remoteConfigModel.getConfigurationDate();

                if (remoteConfigFromUrlDate != null) {
                    persistConfiguration(remoteConfig);

                    return remoteConfigModel;
                }
            }
        }

        return null;
    }

    /**
     * Persists String configuration into the Shared Preferences.
     *
     * @param configuration String to be persisted into the Shared Preferences
     */
    private synchronized void persistConfiguration(String configuration) {
        MapCorePersistenceManager.instance(context).store(MAP_CORE_DEFAULTCONFIG_SP, configuration);
    }

    /**
     * Reads configuration from Shared Preferences
     *
     * @return String serialized configuration structure
     */
    private String readConfigurationFromSharedPreferences() {
        return MapCorePersistenceManager.instance(context).lookupString(MAP_CORE_DEFAULTCONFIG_SP);
    }

}
