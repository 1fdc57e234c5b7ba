// Stand-in for the Gini Vision Library's QR code document (not served): the text of a payment QR code.
package net.gini.android.vision.document;

import java.nio.charset.StandardCharsets;

public class QRCodeDocument extends GiniVisionDocument {

    public QRCodeDocument(final String content) {
        super(content.getBytes(StandardCharsets.UTF_8));
    }
}
