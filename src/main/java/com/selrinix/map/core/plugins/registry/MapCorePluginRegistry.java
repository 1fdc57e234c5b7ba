package com.selrinix.map.core.plugins.registry;

import android.content.Context;
import android.util.Log;

import com.selrinix.map.core.plugins.exceptions.PluginInitializationException;
import com.selrinix.map.core.plugins.exceptions.PluginNotFoundException;
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.interfaces.MapJavascriptInterface;
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcoreconfiguration.model.MapConfigurationPluginModel;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The maps are static, so every instance shares them. Plugin names map to class names, and
 * singleton instances are keyed by class name.
 */
public class MapCorePluginRegistry {

  private static final String LOG_TAG = MapCorePluginRegistry.class.getSimpleName();

  /**
   * Plugin name to class name. The first class registered for a name wins.
   */
  private static Map<String, String> PLUGIN_REPOSITORY = new HashMap<>();
  /**
   * Keyed by class name, so two plugin names that point to the same class share one instance.
   */
  private static Map<String, Object> PLUGIN_SINGLETONS = new HashMap<>();
  private static Map<String, Object> PLUGIN_OBJECTS = new HashMap<>();

  private static MapCorePluginRegistry instance;

  private Context context;

  /**
   * @return the shared registry instance
   */
  public static MapCorePluginRegistry instance() {
    // Created on the first call. callPlugin hands plugins the context that init stored.
    if (instance == null) {
      instance = new MapCorePluginRegistry();
    }
    return instance;
  }

  /* -------------  GENERAL MAP CORE PLUGIN HANDLING ------------- */

  /**
   * API Step 5:
   * initialize and parse all default plugins that are described in the default configuration
   */
  public void init(final Context initContext) {
    context = initContext;
    String name, clazz;
    boolean singleton;
    // read the list of all plugins from the default config
    for (final MapConfigurationPluginModel plugin : MapCoreConfigurationPlugin.instance(context).readDefaultConfig()
        .getPlugins().getMapPlugins()) {
      name = plugin.getName();
      clazz = plugin.getClazz();
      // A missing singleton flag counts as false.
      singleton = plugin.getSingleton() != null && plugin.getSingleton();
      // A later plugin with the same name keeps the first class. Its own class is still
      // instantiated below if it is a singleton, but it can never be looked up by that name.
      if (MapCorePluginRegistry.PLUGIN_REPOSITORY.get(name) == null) {
        PLUGIN_REPOSITORY.put(name, clazz);
      }
      // A failed instantiation leaves the name registered, so callPlugin falls back to creating a
      // new instance on every call.
      try {
        newInstanceOfPlugin(clazz, singleton);
      } catch (final PluginInitializationException e) {
        // the error is ignored and initialization goes on with the next plugin
      }
      Log.d(LOG_TAG, "[init] Adding plugin [" + name + "] with class [" + clazz + "]");
    }
  }

  /**
   * find the singleton instance of the plugin registered with the specified pluginName.
   *
   * @param pluginName is the key we search for the class name of the plugin
   * @return the singleton instance of the plugin
   * @throws PluginNotFoundException when no singleton plugin with this name could be found
   */
  public Object findSingletonByPluginName(final String pluginName) throws PluginNotFoundException {
    final String className = findClassNameByPluginName(pluginName);
    // Names registered with singleton false also reach this point and throw.
    final Object plugin = MapCorePluginRegistry.PLUGIN_SINGLETONS.get(className);
    if (plugin == null) {
      throw new PluginNotFoundException("Singelton plugin [" + pluginName + "] not found.");
    }
    return plugin;
  }

  /**
   * find the class name of the plugin registered with the specified pluginName.
   *
   * @param pluginName is the key we search for the class name of the plugin
   * @return pluginClassName as String for the given pluginName
   * @throws PluginNotFoundException when no plugin with this name could be found
   */
  public String findClassNameByPluginName(final String pluginName) throws PluginNotFoundException {
    final String className = MapCorePluginRegistry.PLUGIN_REPOSITORY.get(pluginName);
    if (className == null) {
      throw new PluginNotFoundException("Plugin [" + pluginName + "] not found.");
    }
    return className;
  }

  /**
   * tries to call a constructor with empty parameters ( newInstance() ) of the raw java class that
   * should have been described in a config file
   *
   * @param className the clazz variable specified in the configuration file
   * @param singleton the singlton variable specified in the configuration file
   */
  @SuppressWarnings("unchecked") private static void newInstanceOfPlugin(final String className, final boolean singleton) throws
      PluginInitializationException {
    // Non-singleton plugins are only registered by name; callPlugin creates a new one on each
    // call.
    if (singleton) {
      try {
        // step 1: get the non generic raw class
        final Class classObject = Class.forName(className);

        // step 2: Find the default void constructor for the class.
        final Object obj = classObject.newInstance();

        // step 3: put new instance in repository
        MapCorePluginRegistry.PLUGIN_SINGLETONS.put(className, obj);
      } catch (final ClassNotFoundException e) {
        throw new PluginInitializationException();
      } catch (final IllegalAccessException e) {
        throw new PluginInitializationException();
      } catch (final InstantiationException e) {
        throw new PluginInitializationException();
      }
    }
  }

  /**
   * API Step 4:
   * Call plugin
   *
   * @throws PluginNotFoundException when no plugin with this name could be found
   */
  public void callPlugin(final String pluginName, final String actionName, final String callbackId, final String payload,
      final MapEventListenerInterface mapEventListenerInterface) {
    // Reflection failures, including exceptions thrown inside exec, end the call without a result.
    // A PluginNotFoundException for an unknown name still propagates to the caller.
    try {
      Object obj;
      try {
        obj = findSingletonByPluginName(pluginName);
      } catch (final PluginNotFoundException e) {
        // no singleton registered, a new instance is created below
        obj = null;
      }
      // A singleton that does not implement MapJavascriptInterface takes the reflective path,
      // which uses a fresh instance and not the stored one.
      if (obj != null && obj instanceof MapJavascriptInterface) {
        ((MapJavascriptInterface) obj).exec(context, actionName, callbackId, payload,
            mapEventListenerInterface);
      } else {
        // step 1: get raw class by name
        final Class<?> c = Class.forName(findClassNameByPluginName(pluginName));

        // step 2: create a new instance and trigger exec method with passed args
        c.getMethod("exec", Context.class, String.class, String.class, String.class, MapEventListenerInterface.class)
            .invoke(c.newInstance(), context, actionName, callbackId, payload, mapEventListenerInterface);
      }
    } catch (final NoSuchMethodException e) {
      Log.e(LOG_TAG, "[callPlugin] No exec method in plugin [" + pluginName + "]", e);
    } catch (final ClassNotFoundException e) {
      Log.e(LOG_TAG, "[callPlugin] Class of plugin [" + pluginName + "] not found", e);
    } catch (final InvocationTargetException e) {
      Log.e(LOG_TAG, "[callPlugin] Plugin [" + pluginName + "] failed in exec", e.getCause());
    } catch (final IllegalAccessException e) {
      Log.e(LOG_TAG, "[callPlugin] Cannot access plugin [" + pluginName + "]", e);
    } catch (final InstantiationException e) {
      Log.e(LOG_TAG, "[callPlugin] Cannot create plugin [" + pluginName + "]", e);
    }
  }

  /**
   * register a global object that can be used in all MAP plugins
   *
   * @param clazzname   is the name of the plugin that is useable in all MAP plugins
   * @param rawInstance is the classObject of the plugin that has been registered before
   */
  public void registerObjectInGlobalSpace(final String clazzname, final Object rawInstance) {
    // Registering again under the same name replaces the earlier object.
    MapCorePluginRegistry.PLUGIN_OBJECTS.put(clazzname, rawInstance);
  }

  /**
   * get a global object by clazzName
   *
   * @param clazzName as key
   * @return the registered object, or null if none is registered
   */
  public Object lookupObjectInGlobalSpace(final String clazzName) {
    return MapCorePluginRegistry.PLUGIN_OBJECTS.get(clazzName);
  }

}
