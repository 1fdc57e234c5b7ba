package com.selrinix.webview;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import com.selrinix.map.core.plugins.interfaces.MapEventBeanInterface;
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcoreconfiguration.model.MapConfigurationModel;
import com.selrinix.webview.web.MapCoreJavascriptCallbackHandler;
import com.selrinix.webview.web.client.MapCoreDelegateWebViewClient;
import com.selrinix.webview.web.client.MapCoreDelegateWebViewClientInterface;
import com.selrinix.webview.web.client.MapCoreUrlDelegateWebViewClient;
import com.selrinix.webview.web.client.MapCoreWebViewClient;
import com.selrinix.webview.web.events.MapCoreWebViewEventObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MapCoreWebViewPlugin. This class contains the basics necessary to obtain a functional
 * WebView in Android.
 *
 * Extending the WebViewPlugin can be done to modify different default behavior of
 * the WebViewPlugin.
 *
 * (e.g. Registering custom WebViewClient Implementations) </p>
 */
public class MapCoreWebViewPlugin extends Fragment implements MapEventListenerInterface {
    /**
     * The javascript variable name of the jsinterface object.
     *
     * This object variable is added to the window object of the webview context.
     */
    public static final String CLX_MAP_JS_TAG = "CLX_MAP";
    /**
     * The global variable name of the map web view plugin object.
     *
     * This object-variable is added to the global namespace of the mapplatform
     * and is prefixed with the needed delimiter like '$' for cross plugin access.
     */
    public static final String CLX_MAP_GLOBAL_NAME = "$MAP_" + MapCoreWebViewPlugin.class.getSimpleName() + "$";
    private static final String LOG_TAG = MapCoreWebViewPlugin.class.getSimpleName();

    /**
     * The global javascript function name to call the callback method in javascript.
     */
    public static final String CLX_MAP_CALLBACK_FUNCTION = "ClxMapService.handleCallback";
    protected MapCoreWebView webView;
    public MapCoreWebViewPlugin() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain a MapCoreWebView with id webView.
        final View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        this.webView = rootView.findViewById(R.id.webView);

        // Runs only after webView is assigned, because init and the helpers it calls all use it.
        init(savedInstanceState);

        return rootView;
    }

    protected void init(Bundle savedInstanceState) {
        // The bridge is added before initializeWebView loads the start URL, because a JavaScript
        // interface only becomes visible to pages loaded after it was added.
        this.addJavascriptInterface(webView, this, CLX_MAP_JS_TAG);
        this.initializeWebView(savedInstanceState);
        // Registered as "$MAP_MapCoreWebViewPlugin$". The name comes from this class literal, so
        // subclasses register under the same key.
        MapCorePluginRegistry.instance().registerObjectInGlobalSpace(CLX_MAP_GLOBAL_NAME, this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * loadUrl
     * Returns the start url read from the default configuration.
     * Override this method to use a different start url.
     * @return the start url as String
     */
    protected String loadUrl() {
        // Requires an attached fragment, because getActivity() is dereferenced.
        final MapCoreConfigurationPlugin mapCoreConfigurationPlugin = MapCoreConfigurationPlugin.instance(getActivity().getApplicationContext());
        final MapConfigurationModel mapConfigurationModel = mapCoreConfigurationPlugin.readDefaultConfig();

        return mapConfigurationModel.getWebView().getStartUrl();
    }

    /**
     * read loaded default configuration from MapCoreConfigurationPlugin
     * and inject the given Javascript.
     *
     * @param webViewClient
     */
    protected void injectDefaultJavascriptsFromConfiguration(final MapCoreWebViewClient webViewClient) {
        final MapCoreConfigurationPlugin mapCoreConfigurationPlugin = MapCoreConfigurationPlugin.instance(getActivity().getApplicationContext());
        final MapConfigurationModel mapConfigurationModel = mapCoreConfigurationPlugin.readDefaultConfig();

        for (String injectableJavascriptFile : mapConfigurationModel.getWebView().getInjectableJavascriptFiles()) {
            this.addJavaScriptFileForInjection(injectableJavascriptFile, webViewClient);
        }
    }

    protected void addJavascriptInterface(final WebView webView, final MapEventListenerInterface eventListener, final String jsObjectName) {
        MapCoreJavascriptCallbackHandler mapCoreJavascriptCallbackHandler = new MapCoreJavascriptCallbackHandler(webView.getContext(), this);
        webView.addJavascriptInterface(mapCoreJavascriptCallbackHandler, CLX_MAP_JS_TAG);
    }

    /**
     * Initialize the basic settings of the webView.
     */
    private void initializeWebView(Bundle savedInstanceState) {
        final MapCoreConfigurationPlugin mapCoreConfigurationPlugin = MapCoreConfigurationPlugin.instance(getActivity().getApplicationContext());
        final MapConfigurationModel mapConfigurationModel = mapCoreConfigurationPlugin.readDefaultConfig();

        this.webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Stays empty if the package lookup fails or returns null, giving "AppVersion=," in the
        // user agent.
        String appVersion = "";

        try {
            PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);

            if (packageInfo != null) {
                appVersion = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // Replaces the default user agent entirely, e.g.
        // "Device=<model>,OS=Android,SystemVersion=<release>,AppVersion=<versionName>,<configured
        // string>".
        StringBuilder userAgent = new StringBuilder();

        userAgent.append("Device=").append(Build.MODEL);
        userAgent.append(",OS=Android");
        userAgent.append(",SystemVersion=").append(Build.VERSION.RELEASE);
        userAgent.append(",AppVersion=").append(appVersion);
        userAgent.append(",").append(mapConfigurationModel.getWebView().getUserAgentString());

        this.webView.getSettings().setUserAgentString(userAgent.toString());

        // On restore, no URL is loaded here; the page and history come back through restoreState
        // in onViewStateRestored.
        if (savedInstanceState == null) {
            this.webView.loadUrl(this.loadUrl());
        }

        final WebViewClient client = this.createWebViewClient();

        this.webView.setWebViewClient(client);
    }

    /**
     * Create a WebViewClient with default settings and return it.
     *
     * @return WebViewClient
     */
    public WebViewClient createWebViewClient() {
        // Uses an empty array, so only the two default delegates are chained.
        return this.createWebViewClient(new MapCoreDelegateWebViewClientInterface[0]);
    }

    /******** HELPER FUNCTIONS ********/

    /**
     * Adds the default client interfaces in front of the given delegate client interfaces.
     *
     * @implNote The order of this array is important !!
     *
     * @param delegateWebViewClientInterfaces - all custom delegate client interface (append them to the end)
     *
     * @return list of custom client interfaces to be added to MapCoreDelegateWebViewClient
     */
    private List<MapCoreDelegateWebViewClientInterface> addDefaultDelegateWebViewClientInterface(final MapCoreDelegateWebViewClientInterface... delegateWebViewClientInterfaces) {
        // The order is fixed: MapCoreWebViewClient first, MapCoreUrlDelegateWebViewClient second,
        // then custom delegates in the order given. This is the order the chain in
        // createWebViewClient is walked.
        final MapCoreWebViewClient mapCoreWebViewClient = new MapCoreWebViewClient();

        // The injectable files are filled in before the client joins the chain.
        this.injectDefaultJavascriptsFromConfiguration(mapCoreWebViewClient);

        final MapCoreUrlDelegateWebViewClient mapCoreUrlDelegateWebViewClient = new MapCoreUrlDelegateWebViewClient();
        
        final List<MapCoreDelegateWebViewClientInterface> mapCoreDelegateWebViewClientInterfaces = new ArrayList<MapCoreDelegateWebViewClientInterface>();
        mapCoreDelegateWebViewClientInterfaces.add(mapCoreWebViewClient);
        mapCoreDelegateWebViewClientInterfaces.add(mapCoreUrlDelegateWebViewClient);

        // Tolerates an explicit null array; it is treated like no custom delegates.
        if (delegateWebViewClientInterfaces != null) {
            mapCoreDelegateWebViewClientInterfaces.addAll(Arrays.asList(delegateWebViewClientInterfaces));
        }

        return mapCoreDelegateWebViewClientInterfaces;
    }

    /**
     * Create a WebViewClient from the MapCoreDelegateWebViewClient which forwards all request to the given
     * <code>WebViewClientInterface</code>.
     * 
     * (e.g. com.selrinix.webview.web.client.MapCoreUrlDelegateWebViewClient) </p>
     *
     * @param delegateWebViewClientInterfaces WebViewClientInterface to forward the requests to.
     * 
     * @return WebViewClient
     */
    protected MapCoreDelegateWebViewClient createWebViewClient(final MapCoreDelegateWebViewClientInterface... delegateWebViewClientInterfaces) {
        final List<MapCoreDelegateWebViewClientInterface> mapCoreDelegateWebViewClientInterfaces
                = this.addDefaultDelegateWebViewClientInterface(delegateWebViewClientInterfaces);

        final MapCoreDelegateWebViewClient mapCoreDelegateWebViewClient = new MapCoreDelegateWebViewClient();
        
        // Links the list into a ring: each delegate forwards to the next, and the last forwards
        // back to the outer client, which starts at the first. With no custom delegates this gives
        // outer → MapCoreWebViewClient → MapCoreUrlDelegateWebViewClient → outer. The list always
        // holds the two defaults, so get(0) never fails.
        MapCoreDelegateWebViewClientInterface first = mapCoreDelegateWebViewClientInterfaces.get(0);
        MapCoreDelegateWebViewClientInterface next = null;

        for (int i = 1; i < mapCoreDelegateWebViewClientInterfaces.size(); i++) {
            next = mapCoreDelegateWebViewClientInterfaces.get(i);

            first.setDelegateWebViewInterface(next);
            first = next;
        }

        mapCoreDelegateWebViewClient.setDelegateWebViewInterface(mapCoreDelegateWebViewClientInterfaces.get(0));
        first.setDelegateWebViewInterface(mapCoreDelegateWebViewClient);

        return mapCoreDelegateWebViewClient;
    }

    public void addJavaScriptFileForInjection(final String injectableJavascriptFile, final MapCoreWebViewClient mapCoreWebViewClient) {
        // Each file is added at most once, and the first-added order is kept.
        if (!mapCoreWebViewClient.listInjectableJavascriptFiles().contains(injectableJavascriptFile)) {
            mapCoreWebViewClient.addInjectableJavascriptFile(injectableJavascriptFile);
        }
    }

    /**
     * Execute javascript callback defined by the given {@link MapEventBeanInterface}
     *
     * @param eventObject
     */
    @Override
    public void onEvent(final MapEventBeanInterface eventObject) {
        try {
            if (this.getActivity() != null) {
                // evaluateJavascript must run on the UI thread. When the fragment is detached,
                // getActivity() is null and the callback is dropped.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both arguments are JSON-quoted strings, e.g.
                        // ClxMapService.handleCallback("cb1","{\"ok\":true}"), so the page
                        // receives the return args as a string. eventObject must be a
                        // MapCoreWebViewEventObj.
                        final String jsCallbackFunction =
                                MapCoreWebViewPlugin.CLX_MAP_CALLBACK_FUNCTION
                                        + "(" + JSONObject.quote(eventObject.getCallback()) + "," + JSONObject.quote(((MapCoreWebViewEventObj) eventObject).getJsonReturnArgs()) + ");";

                        Log.d(LOG_TAG, "[onEvent] callback: " + jsCallbackFunction);

                        webView.evaluateJavascript(jsCallbackFunction, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d(LOG_TAG, "[onEvent] receiveValue: " + s);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null before onCreateView.
     */
    public WebView getWebView() {
        return webView;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }
}
