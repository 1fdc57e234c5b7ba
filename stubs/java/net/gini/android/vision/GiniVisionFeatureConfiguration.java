// Stand-in for the Gini Vision Library's feature configuration (not served), handed to the camera screen as an extra.
package net.gini.android.vision;

import java.io.Serializable;

public class GiniVisionFeatureConfiguration implements Serializable {

    private final DocumentImportEnabledFileTypes documentImportEnabledFileTypes;
    private final boolean fileImportEnabled;
    private final boolean qrCodeScanningEnabled;

    private GiniVisionFeatureConfiguration(final Builder builder) {
        documentImportEnabledFileTypes = builder.documentImportEnabledFileTypes;
        fileImportEnabled = builder.fileImportEnabled;
        qrCodeScanningEnabled = builder.qrCodeScanningEnabled;
    }

    public static Builder buildNewConfiguration() {
        return new Builder();
    }

    public boolean isQRCodeScanningEnabled() {
        return qrCodeScanningEnabled;
    }

    public static class Builder {
        private DocumentImportEnabledFileTypes documentImportEnabledFileTypes = DocumentImportEnabledFileTypes.NONE;
        private boolean fileImportEnabled;
        private boolean qrCodeScanningEnabled;

        public Builder setDocumentImportEnabledFileTypes(final DocumentImportEnabledFileTypes types) {
            documentImportEnabledFileTypes = types;
            return this;
        }

        public Builder setFileImportEnabled(final boolean enabled) {
            fileImportEnabled = enabled;
            return this;
        }

        public Builder setQRCodeScanningEnabled(final boolean enabled) {
            qrCodeScanningEnabled = enabled;
            return this;
        }

        public GiniVisionFeatureConfiguration build() {
            return new GiniVisionFeatureConfiguration(this);
        }
    }
}
