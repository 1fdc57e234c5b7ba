// Stand-in for the Gini Vision Library's file import (not served): checks a shared or opened file (a PDF of at
// most 10 pages or a JPEG/PNG/GIF image, at most 10 MB) and makes the intent that analyses it: a PDF goes to the
// analysis screen, an image to the review screen first.
package net.gini.android.vision;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.gini.android.vision.analysis.AnalysisActivity;
import net.gini.android.vision.camera.CameraActivity;
import net.gini.android.vision.document.GiniVisionDocument;
import net.gini.android.vision.review.ReviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GiniVisionFileImport {

    private static final int MAX_SIZE = 10 * 1024 * 1024;
    private static final int MAX_PDF_PAGES = 10;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private GiniVisionFileImport() {
    }

    public static Intent createIntentForImportedFile(final Intent fileIntent, final Context context,
                                                     final Class<? extends ReviewActivity> reviewActivityClass,
                                                     final Class<? extends AnalysisActivity> analysisActivityClass)
            throws ImportedFileValidationException {
        final Uri uri = Intent.ACTION_SEND.equals(fileIntent.getAction())
                ? fileIntent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM) : fileIntent.getData();
        if (uri == null) {
            throw new ImportedFileValidationException(null, "No file in the intent");
        }
        final String type = fileIntent.getType() != null ? fileIntent.getType() : context.getContentResolver().getType(uri);
        final boolean pdf = "application/pdf".equals(type);
        if (!pdf && !Arrays.asList("image/jpeg", "image/png", "image/gif").contains(type)) {
            throw new ImportedFileValidationException(ImportedFileValidationException.Error.TYPE_NOT_SUPPORTED, "Type " + type);
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no content");
            }
            final byte[] buffer = new byte[8192];
            for (int n; data.size() <= MAX_SIZE && (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
        } catch (final IOException | SecurityException e) {
            throw new ImportedFileValidationException(null, "Can't read " + uri + ": " + e);
        }
        if (data.size() > MAX_SIZE) {
            throw new ImportedFileValidationException(ImportedFileValidationException.Error.SIZE_TOO_LARGE, "Larger than " + MAX_SIZE);
        }
        if (pdf) {
            final Matcher page = PDF_PAGE.matcher(new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (page.find()) {
                pages++;
            }
            if (pages > MAX_PDF_PAGES) {
                throw new ImportedFileValidationException(ImportedFileValidationException.Error.TOO_MANY_PDF_PAGES, pages + " pages");
            }
        }
        final Intent intent = new Intent(context, pdf ? analysisActivityClass : reviewActivityClass)
                .putExtra(AnalysisActivity.EXTRA_IN_DOCUMENT, new GiniVisionDocument(data.toByteArray()));
        CameraActivity.setAnalysisActivityExtra(intent, context, analysisActivityClass);
        return intent;
    }
}
