package com.selrinix.mapphotoremittanceginiandroid.gini;

import net.gini.android.Gini;
import net.gini.android.vision.Document;

/**
 * Runs one analysis at a time. The Gini API document of the last analysis stays available for feedback after it
 * is cancelled.
 */
public class SingleDocumentAnalyzer {

    private final Gini gini;
    private DocumentAnalyzer documentAnalyzer;

    public SingleDocumentAnalyzer(final Gini gini) {
        this.gini = gini;
    }

    public void analyzeDocument(final Document document, final DocumentAnalyzer.Listener listener) {
        documentAnalyzer = new DocumentAnalyzer(gini, document);
        documentAnalyzer.analyze(listener);
    }

    public void cancelAnalysis() {
        if (documentAnalyzer != null) {
            documentAnalyzer.cancel();
        }
    }

    public net.gini.android.models.Document getGiniApiDocument() {
        return documentAnalyzer != null ? documentAnalyzer.getGiniApiDocument() : null;
    }
}
