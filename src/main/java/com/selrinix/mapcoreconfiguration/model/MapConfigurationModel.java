/*
 * Default app configuration parsed by Gson with the date format yyyy-MM-dd HH:mm, from the bundled
 * asset, shared preferences or the remote url. readDefaultConfig compares configurationDate to
 * pick the bundled or remote copy.
 */
package com.selrinix.mapcoreconfiguration.model;

import java.util.Date;

public class MapConfigurationModel {

    /**
     * A config that sets remoteConfigUrl needs this date, since readDefaultConfig compares it with
     * after() without a null check.
     */
    private Date configurationDate;
    private String remoteConfigUrl;
    private Boolean loadRemoteConfigInBackground;
    private String urlDelegate;
    private MapConfigurationWebViewModel webView;
    private MapConfigurationPluginsModel plugins;

    public MapConfigurationModel() {
    }

    public Date getConfigurationDate() {
        return configurationDate;
    }

    public void setConfigurationDate(Date configurationDate) {
        this.configurationDate = configurationDate;
    }

    public String getRemoteConfigUrl() {
        return remoteConfigUrl;
    }

    public void setRemoteConfigUrl(String remoteConfigUrl) {
        this.remoteConfigUrl = remoteConfigUrl;
    }

    public Boolean getLoadRemoteConfigInBackground() {
        // An absent value means true, so the remote config loads in the background unless the JSON
        // says false; the default is stored.
        if(loadRemoteConfigInBackground == null) {
            loadRemoteConfigInBackground = Boolean.TRUE;
        }
        return loadRemoteConfigInBackground;
    }

    public void setLoadRemoteConfigInBackground(Boolean loadRemoteConfigInBackground) {
        this.loadRemoteConfigInBackground = loadRemoteConfigInBackground;
    }

    public String getUrlDelegate() {
        return urlDelegate;
    }

    public void setUrlDelegate(String urlDelegate) {
        this.urlDelegate = urlDelegate;
    }

    /**
     * A missing section is replaced by an empty model and kept, so callers never get null.
     */
    public MapConfigurationWebViewModel getWebView() {
        if (webView == null) {
            webView = new MapConfigurationWebViewModel();
        }
        return webView;
    }

    public void setWebView(MapConfigurationWebViewModel webView) {
        this.webView = webView;
    }

    public MapConfigurationPluginsModel getPlugins() {
        if (plugins == null) {
            plugins = new MapConfigurationPluginsModel();
        }
        return plugins;
    }

    public void setPlugins(MapConfigurationPluginsModel plugins) {
        this.plugins = plugins;
    }
}
