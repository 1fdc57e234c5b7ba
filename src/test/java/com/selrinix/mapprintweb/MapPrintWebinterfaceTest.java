/*
 * Checks that the print action hands the page shown in the web view to the print manager.
 * Robolectric has no print spooler, so ShadowPrintSpooler replaces PrintManager.print and only
 * records each job's name. After the page loads a URL and calls print, that URL must be the only
 * recorded job name.
 */
package com.selrinix.mapprintweb;

import static org.junit.Assert.assertEquals;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.selrinix.webview.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPrintWebinterfaceTest.ShadowPrintSpooler.class)
public class MapPrintWebinterfaceTest {

    /** Test shadow: the device's print spooler, which Robolectric lacks; it takes the jobs. */
    @Implements(PrintManager.class)
    public static class ShadowPrintSpooler {
        /**
         * Static, so jobs from every test in this class collect in one list; the class has one
         * test.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            JOBS.add(printJobName);
            // No PrintJob is made; the caller receives null.
            return null;
        }
    }

    @Test
    public void printHandsTheShownPageToThePrintManager() {
        final Page page = new Page();
        page.webView().loadUrl("https://www.bank.example/banking/statement");
        page.exec("MapPrintWebinterface", "print", "cb1", "{}");
        assertEquals("[https://www.bank.example/banking/statement]", ShadowPrintSpooler.JOBS.toString());
    }
}
