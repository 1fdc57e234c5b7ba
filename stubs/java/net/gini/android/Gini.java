// Stand-in for the Gini API SDK's entry object (net.gini.android, not served): it hands out the document task manager.
package net.gini.android;

public class Gini {

    private final DocumentTaskManager documentTaskManager;

    Gini(final DocumentTaskManager documentTaskManager) {
        this.documentTaskManager = documentTaskManager;
    }

    public DocumentTaskManager getDocumentTaskManager() {
        return documentTaskManager;
    }
}
