/*
 * Extends the Gini Vision camera screen so that results go to the shared GiniPresenter, which is
 * taken from the plugin singleton on each onStart. Results from the review and analysis screens
 * arrive in onActivityResult. There, any running analysis is cancelled first, then the extractions
 * bundle is passed on, with the PDF flag true only for the analysis request. Scanned QR codes skip
 * those screens: they are analyzed directly through the presenter's SingleDocumentAnalyzer, and
 * the activity finishes once extractions arrive.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrinix.mapphotoremittanceginiandroid.MapPhotoremittanceGiniPlugin;
import com.selrinix.mapphotoremittanceginiandroid.R;
import com.selrinix.mapphotoremittanceginiandroid.gini.DocumentAnalyzer;
import com.selrinix.mapphotoremittanceginiandroid.gini.ExtractionUtil;
import com.selrinix.mapphotoremittanceginiandroid.gini.GiniPresenter;

import java.util.Collections;
import java.util.Map;

import net.gini.android.models.Box;
import net.gini.android.models.SpecificExtraction;
import net.gini.android.vision.GiniVisionError;
import net.gini.android.vision.document.QRCodeDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraActivity extends net.gini.android.vision.camera.CameraActivity {

    /**
     * The request code tells onActivityResult which screen returned: 1 is the photo review, and 3
     * is the analysis, whose results are shown as a PDF source.
     */
    private static final int ANALYSE_DOCUMENT_REQUEST = 3;
    public static final String EXTRA_OUT_EXTRACTIONS = "EXTRA_OUT_EXTRACTIONS";
    private static final String PHOTO_REMITTANCE_STATISTICS_HEADER = "photoRemittance";
    static final int REVIEW_DOCUMENT_REQUEST = 1;

    GiniPresenter giniPresenter;

    private static final Logger LOG = LoggerFactory.getLogger(CameraActivity.class);

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter is fetched in onStart rather than onCreate, so this field stays null until
        // the activity has started for the first time.
        giniPresenter = MapPhotoremittanceGiniPlugin.instance().getGiniPresenter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any analysis still running on the shared analyzer is cancelled before the returned
        // result is handled.
        giniPresenter.mSingleDocumentAnalyzer.cancelAnalysis();
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extractions = null;

        if (requestCode == REVIEW_DOCUMENT_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null) {
                        extractions = data.getBundleExtra(EXTRA_OUT_EXTRACTIONS);

                        if (extractions != null) {
                            // isPdf is false for a photo review result; onGVLResultsReceived below
                            // then applies its own Pay5 check using the flag stored in the
                            // presenter.
                            giniPresenter.showResults(extractions, false);
                        }
                    }
                    giniPresenter.onGVLResultsReceived(extractions);
                    break;

                case Activity.RESULT_CANCELED:
                    giniPresenter.onGVLWasCanceled();
                    break;

                case RESULT_ERROR:
                    // The error arrives under the Gini Vision extra key, and onGVLErrorReceived
                    // shows the general message when it is null.
                    final GiniVisionError errorObj = data.getParcelableExtra("GV_EXTRA_OUT_ERROR");
                    giniPresenter.onGVLErrorReceived(errorObj);
                    break;

            }

        } else if (requestCode == ANALYSE_DOCUMENT_REQUEST) {
            if (data != null) {
                extractions = data.getBundleExtra(EXTRA_OUT_EXTRACTIONS);

                if (extractions != null) {
                    // The analysis request is the one case that marks the results as coming from a
                    // PDF.
                    giniPresenter.showResults(extractions, true);
                }
            }
            giniPresenter.onGVLResultsReceived(extractions);

        }
    }

    @Override
    public void onQRCodeAvailable(final QRCodeDocument document) {
        showActivityIndicatorAndDisableInteraction();

        // Cancelling first means only this QR document's results reach the listener.
        giniPresenter.mSingleDocumentAnalyzer.cancelAnalysis();
        giniPresenter.mSingleDocumentAnalyzer.analyzeDocument(
                document, new DocumentAnalyzer.Listener() {
                    @Override
                    public void onExtractionsReceived(Map<String, SpecificExtraction> extractions) {
                        hideActivityIndicatorAndEnableInteraction();

                        final Intent intent = new Intent();
                        // The map is turned into a bundle so that QR results go through the same
                        // showResults path as the camera and review results.
                        final Bundle extractionsBundle = ExtractionUtil.getExtractionsBundle(extractions);

                        intent.putExtra(EXTRA_OUT_EXTRACTIONS, extractionsBundle);

                        giniPresenter.showResults(extractionsBundle, false);

                        // Finishing closes the camera screen after the presenter has started
                        // loading the remittance page in the WebView.
                        finish();

                    }

                    @Override
                    public void onException(Exception e) {
                        hideActivityIndicatorAndEnableInteraction();
                        // On failure finish is not called, so the user stays on the camera screen
                        // with an error message and can scan again.
                        showError(getString(R.string.qrcode_error), 4000);

                    }
                });
    }

    private static SpecificExtraction createSpecificExtraction(final String name, final String value) {
        return new SpecificExtraction(name, value, "", new Box(0, 0, 0, 0, 0), Collections.emptyList());
    }
}
