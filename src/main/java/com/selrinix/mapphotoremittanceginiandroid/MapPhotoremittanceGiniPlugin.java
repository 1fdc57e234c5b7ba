/*
 * Singleton that holds the state of one photo remittance flow. startPhotoRemittance opens the
 * camera screen, and other code stores the Gini document and extractions through the setters.
 * sendFeedback then corrects those extractions with the user's form values, sends them to Gini and
 * clears the state. The file upload path needs setFileIntent first and starts the import from the
 * stored intent and activity.
 */
package com.selrinix.mapphotoremittanceginiandroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;

import com.selrinix.mapphotoremittanceginiandroid.gini.DkbFormFields;
import com.selrinix.mapphotoremittanceginiandroid.gini.GiniPresenter;
import com.selrinix.mapphotoremittanceginiandroid.gini.view.AnalysisActivity;
import com.selrinix.mapphotoremittanceginiandroid.gini.view.CameraActivity;
import com.selrinix.mapphotoremittanceginiandroid.gini.view.ReviewActivity;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.gini.android.DocumentTaskManager;
import net.gini.android.Gini;
import net.gini.android.models.Document;
import net.gini.android.models.SpecificExtraction;
import net.gini.android.vision.DocumentImportEnabledFileTypes;
import net.gini.android.vision.GiniVisionFeatureConfiguration;
import net.gini.android.vision.GiniVisionFileImport;
import net.gini.android.vision.ImportedFileValidationException;

import org.json.JSONException;

public class MapPhotoremittanceGiniPlugin {

    /**
     * Created lazily in instance(); its fields are shared by every caller of the flow.
     */
    private static MapPhotoremittanceGiniPlugin INSTANCE;
    private static final String LOG_TAG = MapPhotoremittanceGiniPlugin.class.getSimpleName();
    /**
     * Both document and extractions must be set before sendFeedback, or nothing is sent.
     */
    private Document document;
    private Map<String, SpecificExtraction> extractions;
    /**
     * Cleared by clearValues, while parentActivity and giniPresenter survive a clear.
     */
    private Intent fileUploadIntent;
    private FragmentActivity parentActivity;
    private GiniPresenter giniPresenter;

    private MapPhotoremittanceGiniPlugin() {
    }

    /**
     * Get the static instance of {@link MapPhotoremittanceGiniPlugin}
     *
     * @return The singleton
     */
    public static synchronized MapPhotoremittanceGiniPlugin instance() {
        // check if we already have a singleton
        if (INSTANCE == null) {
            // we have no singleton so create one now
            INSTANCE = new MapPhotoremittanceGiniPlugin();
        }
        // return the instance
        return INSTANCE;
    }

    /**
     * Attaches the review and analysis screen classes and a configuration that enables PDF and
     * image import, file import and QR code scanning.
     */
    public void startPhotoRemittance(Context context) {
        Intent photoIntent = new Intent(context, CameraActivity.class);

        GiniVisionFeatureConfiguration configuration =
                GiniVisionFeatureConfiguration
                        .buildNewConfiguration()
                        .setDocumentImportEnabledFileTypes(DocumentImportEnabledFileTypes.PDF_AND_IMAGES)
                        .setFileImportEnabled(true)
                        .setQRCodeScanningEnabled(true)
                        .build();

        CameraActivity.setReviewActivityExtra(photoIntent, context, ReviewActivity.class);
        CameraActivity.setAnalysisActivityExtra(photoIntent, context, AnalysisActivity.class);

        photoIntent.putExtra("GV_EXTRA_IN_GINI_VISION_FEATURE_CONFIGURATION", configuration);
        context.startActivity(photoIntent);
    }

    /**
     * Clears the state whether or not feedback was sent, so a second call sends nothing until the
     * setters run again.
     */
    public void sendFeedback(Context context, Map<String, String> dkbResults) {
        if (document == null || extractions == null) {
            clearValues(context);
        } else {
            sendFeedback(context, document, extractions, dkbResults);
            clearValues(context);
        }
    }

    /**
     * Changes dkbResults in place: the amount is normalised and written back, even as null when
     * the form had none. The stored extractions map is then corrected and filtered before sending.
     */
    private void sendFeedback(Context context, Document document, Map<String, SpecificExtraction> extractions, Map<String, String> dkbResults) {
        // normalise the amount format
        String d = fixDKBAmount(dkbResults.get(DkbFormFields.AMOUNT_TO_PAY.fieldName()));
        dkbResults.put(DkbFormFields.AMOUNT_TO_PAY.fieldName(), d);
        // correct extractions
        correctValues(extractions, dkbResults);
        Map<String, SpecificExtraction> filtered = filterUsedValues(extractions);
        sendFeedback(context, document, filtered);
    }

    private void sendFeedback(Context context, Document document, Map<String, SpecificExtraction> extractions) {
        // Builds the SDK on first use, otherwise reuses it.
        Gini giniSDK = GiniService.INSTANCE.startService(context);
        DocumentTaskManager documentTaskManager = giniSDK.getDocumentTaskManager();
        try {
            // Sent asynchronously; the continuation only logs a faulted task, and the result is
            // discarded, so callers get no success signal.
            documentTaskManager.sendFeedbackForExtractions(document, extractions)
                    .continueWith((Continuation<Document, Object>) documentTask -> {
                        if (documentTask.isFaulted()) {
                            Log.e(LOG_TAG, "Sending feedback failed", documentTask.getError());
                        }
                        return null;
                    });
        } catch (JSONException e) {
        }
    }

    private void correctValues(Map<String, SpecificExtraction> extractions, Map<String, String> dkbResults) {
        // Visits every DkbFormFields value, so each form field is compared once.
        for (DkbFormFields field : DkbFormFields.values()) {
            correctValue(extractions, dkbResults, field);
        }
    }

    /**
     * Uses a new map so only entries tied to a DkbFormFields value are sent back; fields with no
     * extraction are skipped.
     */
    private Map<String, SpecificExtraction> filterUsedValues(Map<String, SpecificExtraction> extractions) {
        Map<String, SpecificExtraction> filtered = new HashMap<>();

        for (DkbFormFields field : DkbFormFields.values()) {
            SpecificExtraction extraction = extractions.get(field.giniName());
            if (extraction == null) continue;
            filtered.put(field.giniName(), extraction);
        }

        return filtered;
    }

    private void correctValue(Map<String, SpecificExtraction> extractions, Map<String, String> dkbResults, DkbFormFields field) {
        SpecificExtraction extraction = extractions.get(field.giniName());

        if (extraction == null) {
            // Placeholder with an empty value, the field's entity and an empty list. It only
            // enters the map if the form value differs from it.
            extraction = new SpecificExtraction(field.giniName(), "", field.entity(), null, Collections.emptyList());
        }

        String value = dkbResults.get(field.fieldName());
        // A field missing from the form leaves its extraction untouched.
        if (value == null) return;

        // Equal values keep the existing entry; for example an extraction "12,50:EUR" and form
        // value "12,50:EUR" cause no change.
        if (!Objects.equals(extraction.getValue(), value)) {
            extraction.setValue(value);
            extractions.put(field.giniName(), extraction);
        }
    }

    private String fixDKBAmount(String amount) {
        if (amount == null) return null;
        // Example: " 12,50 EUR " is trimmed to "12,50 EUR", becomes "12,50 :EUR", and after
        // removing all whitespace gives "12,50:EUR".
        String preFix = amount.trim().replace("EUR", ":EUR");
        return preFix.replaceAll("\\s", "");
    }

    /**
     * Synchronized like the setters, so a clear and a set on the shared fields cannot interleave.
     */
    private synchronized void clearValues(Context context) {
        document = null;
        extractions = null;
        fileUploadIntent = null;
        // Deletes temp.pdf in the app's files directory; the delete result is ignored and any
        // exception is swallowed.
        File photo = new File(context.getFilesDir(), "temp.pdf");
        try {
            //noinspection ResultOfMethodCallIgnored
            photo.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the reference only.
     */
    public synchronized void setGiniApiDocument(Document document) {
        this.document = document;
    }

    /**
     * Stores the caller's map itself; correctValue later adds and changes entries in it.
     */
    public synchronized void setExtractions(Map<String, SpecificExtraction> extractions) {
        this.extractions = extractions;
    }

    /**
     * File upload start activity.
     */
    public void startFileUploadRemittance(Context context) {
        // Returns silently when setFileIntent has not run or clearValues has reset the intent.
        if (fileUploadIntent == null) {
            return;
        }
        // Without read access to storage, the user is sent towards the app settings screen instead
        // of being shown a runtime request.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            showStoragePermissionDeniedDialog();
        } else {
            try {
                // Throws ImportedFileValidationException when the imported file fails validation.
                Intent giniVisionIntent = GiniVisionFileImport.createIntentForImportedFile(fileUploadIntent,
                        context,
                        ReviewActivity.class,
                        AnalysisActivity.class);
                // Request code 1, so the result arrives in parentActivity's onActivityResult.
                parentActivity.startActivityForResult(giniVisionIntent, 1);
            } catch (ImportedFileValidationException e) {
                e.printStackTrace();
                // Generic message; it is replaced only for the three listed validation errors, and
                // any other error keeps it.
                String message = context.getString(R.string.imported_file_cannot_analyze_error);
                if (e.getValidationError() != null) {
                    switch (e.getValidationError()) {
                        case TYPE_NOT_SUPPORTED:
                            message = context.getString(R.string.imported_file_type_not_supported_error);
                            break;
                        case SIZE_TOO_LARGE:
                            message = context.getString(R.string.imported_file_too_large_error);
                            break;
                        case TOO_MANY_PDF_PAGES:
                            message = context.getString(R.string.imported_file_pdf_too_many_pages_error);
                            break;
                    }
                }
                showImportedFileError(message, context);
            }
        }
    }

    /**
     * Must precede startFileUploadRemittance; the activity is also used to launch the import, show
     * the permission dialog and open settings.
     */
    public void setFileIntent(Intent fileIntent, FragmentActivity activity) {
        this.fileUploadIntent = fileIntent;
        this.parentActivity = activity;
    }

    public void setGiniPresenter(GiniPresenter p) {
        // Only stored here and handed back by getGiniPresenter.
        this.giniPresenter = p;
    }

    public GiniPresenter getGiniPresenter() {
        return giniPresenter;
    }

    public void showImportedFileError(final String message, Context context) {
        // The OK button just dismisses the dialog; the flow is not restarted.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_button),
                        (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    private void showStoragePermissionDeniedDialog() {
        // Built on parentActivity rather than a passed context, so setFileIntent must have run.
        new AlertDialog.Builder(parentActivity)
                .setMessage(R.string.storage_permission_denied_message)
                .setPositiveButton(parentActivity.getString(R.string.grant_access),
                        (dialog, which) -> showAppDetailsSettingsScreen())
                .create().show();
    }

    private void showAppDetailsSettingsScreen() {
        // Opens this app's page in the system settings through a package URI, so the user can
        // grant storage access by hand.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", parentActivity.getPackageName(), null));
        parentActivity.startActivity(intent);
    }
}
