/*
 * Gson fills the private fields from the JSON keys name, clazz and singleton; only getters exist,
 * and a missing key makes its getter return null.
 */
package com.selrinix.mapcoreconfiguration.model;

import com.google.gson.annotations.SerializedName;

public class MapConfigurationPluginModel {

    @SerializedName("name")
    private String name;

    @SerializedName("clazz")
    private String clazz;

    @SerializedName("singleton")
    private Boolean singleton;

    public String getName() {
        return name;
    }

    public String getClazz() {
        return clazz;
    }

    public Boolean getSingleton() {
        return singleton;
    }
}
