/*
 * WebView section of the configuration: start url, basic auth credentials, user agent and the
 * script files to inject.
 */
package com.selrinix.mapcoreconfiguration.model;

import java.util.Collections;
import java.util.List;

public class MapConfigurationWebViewModel {

    private static final String LOCAL_URL = "local://";
    private static final String ANDROID_LOCAL_URL = "file:///android_asset/";

    protected String startUrl;
    protected String basicAuthUsername;
    protected String basicAuthPassword;
    protected String userAgentString;
    protected List<String> injectableJavascriptFiles;

    public String getStartUrl() {

        if (startUrl != null && startUrl.startsWith(LOCAL_URL)) {
            startUrl = startUrl.replace(LOCAL_URL, ANDROID_LOCAL_URL);
        }

        return startUrl;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public String getBasicAuthUsername() {
        return basicAuthUsername;
    }

    public void setBasicAuthUsername(String basicAuthUsername) {
        this.basicAuthUsername = basicAuthUsername;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    public void setUserAgentString(String userAgentString) {
        this.userAgentString = userAgentString;
    }

    public List<String> getInjectableJavascriptFiles() {
        // An absent list becomes an immutable empty list stored in the field.
        if (injectableJavascriptFiles == null) {
            injectableJavascriptFiles = Collections.emptyList();
        }
        return injectableJavascriptFiles;
    }

    public void setInjectableJavascriptFiles(List<String> injectableJavascriptFiles) {
        this.injectableJavascriptFiles = injectableJavascriptFiles;
    }

}
