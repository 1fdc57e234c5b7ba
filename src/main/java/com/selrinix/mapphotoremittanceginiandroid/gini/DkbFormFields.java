/*
 * Maps extraction names returned by the Gini API to field names of the web payment form. Each
 * constant holds a form field name, a Gini API name and an entity string. Lookup scans values()
 * for a matching Gini name, and names with no match pass through unchanged.
 */
package com.selrinix.mapphotoremittanceginiandroid.gini;

public enum DkbFormFields {
    // First -> fieldName of DKB Form, Second -> gini API Name, Third -> entity
    AMOUNT_TO_PAY("amountToTransfer", "amountToPay", "amount"),
    IBAN("creditorAccountNo", "iban", "iban"),
    SENDER_NAME("creditorName", "paymentRecipient", "companyname"),
    PAYMENT_REFERENCE("paymentPurposeLine", "paymentReference", "reference");

    /**
     * Example: "iban" returns "creditorAccountNo", while an unknown name such as "foo" comes back
     * as "foo", so callers always get a key to use.
     */
    public static String getDkbFormFieldName(final String giniFieldName) {
        final DkbFormFields dkbFormField = getDkbFormField(giniFieldName);

        return dkbFormField != null ? dkbFormField.fieldName() : giniFieldName;
    }

    private static DkbFormFields getDkbFormField(final String giniFieldName) {
        for (final DkbFormFields dkbFormField : values()) {
            // equals is called on the constant's own Gini name, so a null argument does not throw;
            // it simply matches no constant.
            if (dkbFormField.giniName()
                    .equals(giniFieldName)) {
                return dkbFormField;
            }
        }

        // Null means no match, and getDkbFormFieldName turns it into the original name.
        return null;
    }

    private final String dkbFormField;
    private final String giniName;
    private final String entity;

    private DkbFormFields(final String dkbFormField, final String giniName, final String entity) {
        this.dkbFormField = dkbFormField;
        this.giniName = giniName;
        this.entity = entity;
    }

    public String fieldName() {
        return dkbFormField;
    }

    public String giniName() {
        return giniName;
    }

    public String entity() {
        return entity;
    }
}
