/*
 * Runs one Gini API analysis as a chain of Bolts tasks. It uploads the document's data, then
 * fetches the extractions, and hands the outcome to the Listener on the UI thread. The uploaded
 * API document is kept in a field so it can be read later. cancel() only silences the listener;
 * requests that have already started keep running.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini;

import net.gini.android.DocumentTaskManager;
import net.gini.android.Gini;
import net.gini.android.models.SpecificExtraction;
import net.gini.android.vision.Document;

import java.util.Map;

import bolts.Task;

/**
 * Analyses one document with the Gini API: uploads it, fetches its extractions and reports them on the UI thread,
 * unless it was cancelled before.
 */
public class DocumentAnalyzer {

    public interface Listener {
        void onExtractionsReceived(Map<String, SpecificExtraction> extractions);

        void onException(Exception e);
    }

    private final Gini gini;
    private final Document document;
    private net.gini.android.models.Document giniApiDocument;
    private boolean cancelled;

    DocumentAnalyzer(final Gini gini, final Document document) {
        this.gini = gini;
        this.document = document;
    }

    void analyze(final Listener listener) {
        final DocumentTaskManager documentTaskManager = gini.getDocumentTaskManager();
        documentTaskManager.createDocument(document.getData(), null, null)
                .onSuccessTask(task -> {
                    // Stored before the extraction fetch, so getGiniApiDocument returns it even if
                    // that fetch fails or is cancelled; it is null until the upload finishes.
                    giniApiDocument = task.getResult();
                    return documentTaskManager.getExtractions(giniApiDocument);
                })
                .continueWith(task -> {
                    if (!cancelled) {
                        if (task.isFaulted()) {
                            listener.onException(task.getError());
                        } else {
                            listener.onExtractionsReceived(task.getResult());
                        }
                    }
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }

    void cancel() {
        cancelled = true;
    }

    net.gini.android.models.Document getGiniApiDocument() {
        return giniApiDocument;
    }
}
