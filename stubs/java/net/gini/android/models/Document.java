// Stand-in for the Gini API SDK's document model (not served): a document known to the API by its id.
package net.gini.android.models;

public class Document {

    private final String id;

    public Document(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
