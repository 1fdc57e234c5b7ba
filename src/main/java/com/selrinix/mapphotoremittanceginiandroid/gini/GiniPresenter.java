/*
 * Turns Gini extraction results into navigation of the app's WebView to the photo remittance page,
 * passing the extractions as a Base64 JSON request header. showExtractions is the central step: it
 * stores the extractions and the analyzed document on the plugin singleton for feedback, then
 * loads either the prefilled slip or, when there is no bundle, the payment start page. Redirect
 * URLs are built by swapping the path and query of the WebView's original URL, so the scheme and
 * host of the current page are kept. The isPdf flag set by showExtractions chooses the PDF variant
 * of the redirect path and is reused by onGVLResultsReceived.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapphotoremittanceginiandroid.GiniService;
import com.selrinix.mapphotoremittanceginiandroid.MapPhotoremittanceGiniPlugin;
import com.selrinix.mapphotoremittanceginiandroid.R;
import com.selrinix.webview.MapCoreWebViewPlugin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import net.gini.android.models.Document;
import net.gini.android.models.SpecificExtraction;
import net.gini.android.vision.GiniVisionError;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GiniPresenter {

    public static final String PHOTO_REMITTANCE_REDIRECT_FAILURE_PATH = "/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/JoinedPaymentStart.xhtml?$event=default";
    public static final String PHOTO_REMITTANCE_REDIRECT_PATH = "/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/PhotoRemittance.xhtml?$event=init";
    public static final String PHOTO_REMITTANCE_REDIRECT_PATH_PDF = "/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/PhotoRemittance.xhtml?$event=init&source=file";

    private static final String PHOTO_REMITTANCE_STATISTICS_HEADER = "photoRemittance";

    private static final String STATE_SHOW_CAMERA_ON_START = "STATE_SHOW_CAMERA_ON_START";
    Activity parentAct;
    public SingleDocumentAnalyzer mSingleDocumentAnalyzer;
    private static final Logger LOG = LoggerFactory.getLogger(GiniPresenter.class);
    /**
     * Holds the isPdf value from the last showExtractions call; populateRemittanceSlip and
     * onGVLResultsReceived read it later.
     */
    private boolean isPdf = false;

    public GiniPresenter(final Activity act) {
        parentAct = act;
        // The analyzer wraps the service started for this activity, and CameraActivity uses this
        // public field to start and cancel analyses.
        mSingleDocumentAnalyzer = new SingleDocumentAnalyzer(GiniService.INSTANCE.startService(parentAct));
    }

    public void showExtractions(final Bundle extractionsBundle, final boolean finishActivity, final boolean isPdf) {
        Log.d("Show extractions", "isPdf = " + isPdf);
        this.isPdf = isPdf;
        final MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance()
                .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);

        WebView webView = webViewPlugin.getWebView();

        // Feedback values are stored only when at least one key counts as a Pay5 extraction; a
        // non-null bundle without such keys still fills the slip, but without feedback data.
        if (extractionsBundle != null && pay5ExtractionsAvailable(extractionsBundle)) {
            setValuesForFeedback(
                mSingleDocumentAnalyzer.getGiniApiDocument(),
                ExtractionUtil.getExtractionsMap(extractionsBundle)
            );
            populateRemittanceSlip(ExtractionUtil.getExtractionsMap(extractionsBundle), webView);
        } else if (extractionsBundle == null) { // no extractions are available
            // A null bundle sends the user to the payment start page instead of the prefilled
            // slip.
            remittanceStartPage(webView);
        } else {
            populateRemittanceSlip(ExtractionUtil.getExtractionsMap(extractionsBundle), webView);
        }

        // showResults passes false here, so the camera screen is not closed by this method.
        if (finishActivity) {
            parentAct.finish();

        }
    }

    private boolean pay5ExtractionsAvailable(final Bundle extractionsBundle) {
        for (final String key : extractionsBundle.keySet()) {
            if (ExtractionUtil.isPay5Extraction(key)) {
                return true;
            }
        }
        return false;
    }

    private void setValuesForFeedback(final Document giniApiDocument,
                                      final Map<String, SpecificExtraction> extractions) {
        MapPhotoremittanceGiniPlugin.instance()
                .setExtractions(extractions);
        MapPhotoremittanceGiniPlugin.instance()
                .setGiniApiDocument(giniApiDocument);
    }

    public void populateRemittanceSlip(final Map<String, SpecificExtraction> extractions, final WebView webView) {

        String jsonExtractions = buildRemittanceHeader(extractions);

        String startUrl = getRedirectUrl(webView, PHOTO_REMITTANCE_REDIRECT_PATH);

        // The header carries the encoded extractions; the PDF path differs only by its source=file
        // query parameter.
        webView.loadUrl(isPdf ? getRedirectUrl(webView, PHOTO_REMITTANCE_REDIRECT_PATH_PDF) : startUrl,
                                  Collections.singletonMap(PHOTO_REMITTANCE_STATISTICS_HEADER, jsonExtractions));
    }

    public void remittanceStartPage(final WebView webView) {
        String redirectUrl = getRedirectUrl(webView, PHOTO_REMITTANCE_REDIRECT_FAILURE_PATH);
        webView.loadUrl(redirectUrl);
    }

    private String buildRemittanceHeader(final Map<String, SpecificExtraction> extractions) {
        final JSONObject jsonExtractions = new JSONObject();
        for (final Map.Entry<String, SpecificExtraction> extractionEntry : extractions.entrySet()) {
            final String giniFieldName = extractionEntry.getValue()
                    .getName();
            // Example: an extraction named "amountToPay" with value "12.50:EUR" becomes key
            // "amountToTransfer" with value "12,50" after the replacement below.
            final String dkbFieldName = DkbFormFields.getDkbFormFieldName(giniFieldName);

            String dkbFieldValue = extractionEntry.getValue().getValue();

            if (DkbFormFields.AMOUNT_TO_PAY.fieldName().equals(dkbFieldName)) {
                // Removes the currency suffix and turns the decimal point into a comma, the
                // decimal format the form expects.
                dkbFieldValue = dkbFieldValue.replace(":EUR", "").replace(".", ",");
            }

            try {
                jsonExtractions.put(dkbFieldName, dkbFieldValue);
            } catch (final JSONException jsonEx) {
                LOG.error("JSONException: {}", jsonEx.getMessage());
            }
        }

        final String jsonExtractionsString = jsonExtractions.toString();
        String encodedJsonExtractions = null;
        try {
            // Base64.DEFAULT inserts line breaks, which are removed so the value fits on one HTTP
            // header line.
            encodedJsonExtractions = Base64.encodeToString(jsonExtractionsString.getBytes("UTF-8"), Base64.DEFAULT)
                    .replace("\n", "");
        } catch (final UnsupportedEncodingException ignored) {
        }

        return encodedJsonExtractions;
    }

    private String getRedirectUrl(final WebView webView, final String redirectUrl) {
        URL originalUrl = null;
        try {
            originalUrl = new URL(webView.getOriginalUrl());
        } catch (final MalformedURLException e) {
            LOG.error(e.getMessage(), e);
        }

        final String url = webView.getOriginalUrl()
                .replace("?" + originalUrl.getQuery(), "")
                .replace(originalUrl.getPath(), redirectUrl);
        return url;
    }

    public void onGVLResultsReceived(final Bundle extractions) {
        // Only bundles with at least one Pay5 extraction lead to navigation; null bundles and
        // bundles without such keys are ignored here.
        if (extractions == null || !pay5ExtractionsAvailable(extractions)) {
            return;
        }

        showResults(extractions, isPdf);
    }

    public void onGVLErrorReceived(final GiniVisionError errorObj) {

        final String generalError = parentAct.getString(R.string.gvl_general_error);
        // The localized general message is used only when no error object is given.
        final String error = errorObj != null ? "Error: " + errorObj.getErrorCode() + " - " + errorObj.getMessage() :
                generalError;

        showError(error);
    }

    /**
     * Nothing is done on cancellation, so the WebView stays on its current page.
     */
    public void onGVLWasCanceled() {
    }

    public void showResults(final Bundle extractions, final boolean isPdf) {
        showExtractions(extractions, false, isPdf);
    }

    public void showError(final String msg) {
        Toast.makeText(parentAct, msg, Toast.LENGTH_LONG)
                .show();
    }

}
