// Stand-in for the Gini Vision Library's camera screen (not served). There is no preview: the device camera's part is
// to hand this screen what it captured, a picture (onPictureTaken) or the text of a QR code it read (onQRCodeRead).
// Like the library, it passes on only payment QR codes (EPC "BCD" or BezahlCode "bank://"), and only with QR code
// scanning enabled; a picture goes to the review screen (request 1), whose analysis answers this screen, which
// then closes.
package net.gini.android.vision.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.gini.android.vision.GiniVisionFeatureConfiguration;
import net.gini.android.vision.analysis.AnalysisActivity;
import net.gini.android.vision.document.GiniVisionDocument;
import net.gini.android.vision.document.QRCodeDocument;
import net.gini.android.vision.review.ReviewActivity;

public class CameraActivity extends AppCompatActivity {

    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final String EXTRA_IN_REVIEW_ACTIVITY = "GV_EXTRA_IN_REVIEW_ACTIVITY";
    public static final String EXTRA_IN_ANALYSIS_ACTIVITY = "GV_EXTRA_IN_ANALYSIS_ACTIVITY";
    private static final int REVIEW_DOCUMENT_REQUEST = 1;

    private TextView message;
    private ProgressBar indicator;
    private boolean interactionEnabled = true;

    public static void setReviewActivityExtra(final Intent target, final Context context, final Class<? extends ReviewActivity> reviewActivityClass) {
        target.putExtra(EXTRA_IN_REVIEW_ACTIVITY, new ComponentName(context, reviewActivityClass));
    }

    public static void setAnalysisActivityExtra(final Intent target, final Context context, final Class<? extends AnalysisActivity> analysisActivityClass) {
        target.putExtra(EXTRA_IN_ANALYSIS_ACTIVITY, new ComponentName(context, analysisActivityClass));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = new TextView(this);
        message.setText("Kamera: Überweisungsträger, Rechnung oder QR-Code");
        indicator = new ProgressBar(this);
        indicator.setVisibility(View.GONE);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(message);
        root.addView(indicator);
        setContentView(root);
    }

    public void onQRCodeRead(final String content) {
        final GiniVisionFeatureConfiguration configuration = (GiniVisionFeatureConfiguration)
                getIntent().getSerializableExtra("GV_EXTRA_IN_GINI_VISION_FEATURE_CONFIGURATION");
        if (interactionEnabled && configuration != null && configuration.isQRCodeScanningEnabled()
                && (content.startsWith("BCD") || content.startsWith("bank://"))) {
            onQRCodeAvailable(new QRCodeDocument(content));
        }
    }

    public void onPictureTaken(final byte[] jpeg) {
        if (interactionEnabled) {
            startActivityForResult(new Intent()
                    .setComponent(getIntent().<ComponentName>getParcelableExtra(EXTRA_IN_REVIEW_ACTIVITY))
                    .putExtra(EXTRA_IN_ANALYSIS_ACTIVITY, getIntent().<ComponentName>getParcelableExtra(EXTRA_IN_ANALYSIS_ACTIVITY))
                    .putExtra(AnalysisActivity.EXTRA_IN_DOCUMENT, new GiniVisionDocument(jpeg)), REVIEW_DOCUMENT_REQUEST);
        }
    }

    /** A review or analysis answer that is not a cancel goes on to this screen's caller, and the camera closes. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void onQRCodeAvailable(final QRCodeDocument qrCodeDocument) {
    }

    public void showActivityIndicatorAndDisableInteraction() {
        indicator.setVisibility(View.VISIBLE);
        interactionEnabled = false;
    }

    public void hideActivityIndicatorAndEnableInteraction() {
        indicator.setVisibility(View.GONE);
        interactionEnabled = true;
    }

    public void showError(final String text, final int durationMillis) {
        final CharSequence before = message.getText();
        message.setText(text);
        message.postDelayed(() -> message.setText(before), durationMillis);
    }
}
