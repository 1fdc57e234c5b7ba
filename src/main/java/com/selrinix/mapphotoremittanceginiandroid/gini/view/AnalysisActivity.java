/*
 * Runs the Gini analysis screen's analysis through the plugin's shared SingleDocumentAnalyzer,
 * which keeps the uploaded API document after this screen closes. On success the extractions go
 * back as a Bundle with RESULT_OK; on failure an error is shown and the screen stays open.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini.view;

import android.content.Intent;

import com.selrinix.mapphotoremittanceginiandroid.MapPhotoremittanceGiniPlugin;
import com.selrinix.mapphotoremittanceginiandroid.R;
import com.selrinix.mapphotoremittanceginiandroid.gini.DocumentAnalyzer;
import com.selrinix.mapphotoremittanceginiandroid.gini.ExtractionUtil;
import com.selrinix.mapphotoremittanceginiandroid.gini.SingleDocumentAnalyzer;

import java.util.Map;

import net.gini.android.models.SpecificExtraction;
import net.gini.android.vision.Document;

/**
 * Gini analysis screen: analyses the document with the presenter's analyzer (which keeps the Gini API document for
 * feedback) and returns the extractions under {@link CameraActivity#EXTRA_OUT_EXTRACTIONS}.
 */
public class AnalysisActivity extends net.gini.android.vision.analysis.AnalysisActivity {

    @Override
    public void onAnalyzeDocument(final Document document) {
        final SingleDocumentAnalyzer analyzer = MapPhotoremittanceGiniPlugin.instance().getGiniPresenter().mSingleDocumentAnalyzer;
        // Cancelling first stops an earlier analysis that is still running from reporting into
        // this screen; its requests still finish.
        analyzer.cancelAnalysis();
        analyzer.analyzeDocument(document, new DocumentAnalyzer.Listener() {
            @Override
            public void onExtractionsReceived(final Map<String, SpecificExtraction> extractions) {
                // Tells the Gini screen the analysis is done before the result is set and the
                // activity finishes.
                onDocumentAnalyzed();
                setResult(RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_OUT_EXTRACTIONS, ExtractionUtil.getExtractionsBundle(extractions)));
                finish();
            }

            @Override
            public void onException(final Exception e) {
                // The activity does not finish here, so the user stays on the screen; 4000 is
                // passed as the error's display duration.
                showError(getString(R.string.gvl_general_error), 4000);
            }
        });
    }
}
