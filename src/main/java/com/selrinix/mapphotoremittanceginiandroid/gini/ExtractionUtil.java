/*
 * Converts extractions between a map keyed by name and a Bundle so they can travel in Intent
 * extras. It also tells whether a name is one of the five payment extractions.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini;

import android.os.Bundle;

import net.gini.android.models.SpecificExtraction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extractions travel between the screens as a Bundle keyed by extraction name.
 */
public final class ExtractionUtil {

    /** The five payment extractions ("pay5") of a remittance. */
    private static final List<String> PAY5 = Arrays.asList("amountToPay", "iban", "bic", "paymentRecipient", "paymentReference");

    private ExtractionUtil() {
    }

    public static Bundle getExtractionsBundle(final Map<String, SpecificExtraction> extractions) {
        final Bundle bundle = new Bundle();
        // Each extraction is stored as a Parcelable under its own name; an empty map gives an
        // empty Bundle.
        for (final Map.Entry<String, SpecificExtraction> entry : extractions.entrySet()) {
            bundle.putParcelable(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static Map<String, SpecificExtraction> getExtractionsMap(final Bundle bundle) {
        final Map<String, SpecificExtraction> extractions = new HashMap<>();
        // Every key of the bundle is read back as a SpecificExtraction, so the bundle must hold
        // only what getExtractionsBundle put in. The result is a new mutable HashMap.
        for (final String key : bundle.keySet()) {
            extractions.put(key, bundle.<SpecificExtraction>getParcelable(key));
        }
        return extractions;
    }

    public static boolean isPay5Extraction(final String name) {
        // Exact, case-sensitive match against the list; null gives false.
        return PAY5.contains(name);
    }
}
