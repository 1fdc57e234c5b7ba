// Stand-in for the Gini Vision Library's document class (not served): a picture or an imported file as bytes.
package net.gini.android.vision.document;

import net.gini.android.vision.Document;

public class GiniVisionDocument implements Document {

    private final byte[] data;

    public GiniVisionDocument(final byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
