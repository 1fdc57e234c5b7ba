// Stand-in for the Gini Vision Library's file import error (not served): why a shared file can't be analysed
// (no validation error: it could not be read).
package net.gini.android.vision;

public class ImportedFileValidationException extends Exception {

    public enum Error { TYPE_NOT_SUPPORTED, SIZE_TOO_LARGE, TOO_MANY_PDF_PAGES }

    private final Error validationError;

    public ImportedFileValidationException(final Error validationError, final String message) {
        super(message);
        this.validationError = validationError;
    }

    public Error getValidationError() {
        return validationError;
    }
}
