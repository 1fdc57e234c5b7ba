// Stand-in for the Gini Vision Library's analysis screen (not served): shows progress while the subclass analyses
// the document it was given (onAnalyzeDocument), then the outcome.
package net.gini.android.vision.analysis;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.gini.android.vision.Document;

public abstract class AnalysisActivity extends AppCompatActivity {

    public static final String EXTRA_IN_DOCUMENT = "GV_EXTRA_IN_DOCUMENT";

    private TextView message;
    private ProgressBar indicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = new TextView(this);
        message.setText("Dokument wird analysiert");
        indicator = new ProgressBar(this);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(message);
        root.addView(indicator);
        setContentView(root);
        onAnalyzeDocument((Document) getIntent().getSerializableExtra(EXTRA_IN_DOCUMENT));
    }

    public abstract void onAnalyzeDocument(Document document);

    public void onDocumentAnalyzed() {
        indicator.setVisibility(View.GONE);
    }

    /**
     * In this stub durationMillis is ignored and the error text stays until changed, unlike the
     * library, which shows the error only for that duration.
     */
    public void showError(final String text, final int durationMillis) {
        indicator.setVisibility(View.GONE);
        message.setText(text);
    }
}
