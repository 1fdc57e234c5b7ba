/*
 * Plugins section of the configuration, whose JSON key map.plugins maps to the plugin list.
 */
package com.selrinix.mapcoreconfiguration.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class MapConfigurationPluginsModel {

    @SerializedName("map.plugins")
    private List<MapConfigurationPluginModel> mapPlugins;

    public List<MapConfigurationPluginModel> getMapPlugins() {
        // A missing list becomes an immutable empty list.
        if (mapPlugins == null) {
            mapPlugins = Collections.emptyList();
        }
        return mapPlugins;
    }

    public void setMapPlugins(List<MapConfigurationPluginModel> mapPlugins) {
        this.mapPlugins = mapPlugins;
    }
}
