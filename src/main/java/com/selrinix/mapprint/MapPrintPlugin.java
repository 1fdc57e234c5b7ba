/*
 * Prints the page shown in a WebView through Android's PrintManager and keeps at most one tracked
 * job per URL. printWebView posts a WebViewRunnable to the view's message queue. The runnable
 * looks up the last job for the view's URL in a static map and starts a new job unless that one is
 * still in the created state. flushCashedPrintJobs forgets all tracked jobs.
 */
package com.selrinix.mapprint;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class MapPrintPlugin {

    private static MapPrintPlugin printService;
    /**
     * The map is static, so all instances share it, and it holds the latest job for each URL until
     * it is flushed.
     */
    private static Map<String, PrintJob> printJobs = new HashMap<>();

    private static class WebViewRunnable implements Runnable {

        private WebView webView;

        WebViewRunnable(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void run() {
            PrintJob printJob = printJobs.get(webView.getUrl());

            // Skip printing while a job for the same URL is still in the created state
            if (printJob == null || printJob.getInfo().getState() != PrintJobInfo.STATE_CREATED) {
                // The WebView's context must be an Activity, or this cast throws
                // ClassCastException.
                PrintManager printManager = (PrintManager) ((Activity) webView.getContext()).getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();
                printJob = printManager.print(webView.getTitle(), printDocumentAdapter, new PrintAttributes.Builder().build());
                // The new job replaces any earlier job for this URL, including one that has
                // finished or failed.
                printJobs.put(webView.getUrl(), printJob);
            }
        }
    }

    public static MapPrintPlugin getInstance() {
        if (printService == null) {
            printService = new MapPrintPlugin();
        }
        return printService;
    }

    public void printWebView(WebView webView) {
        // Posting defers the work to the view's thread, where WebView methods such as getUrl and
        // createPrintDocumentAdapter have to be called.
        webView.post(new WebViewRunnable(webView));
    }

    public void flushCashedPrintJobs() {
        // Swapping in an empty map lets the next print of any URL go ahead, even while an earlier
        // job is still in the created state.
        printJobs = new HashMap<>();

    }
}
