// Stand-in for the Gini Vision Library's file import setting (not served).
package net.gini.android.vision;

public enum DocumentImportEnabledFileTypes {
    NONE, PDF, IMAGES, PDF_AND_IMAGES
}
