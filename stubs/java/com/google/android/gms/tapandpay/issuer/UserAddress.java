package com.google.android.gms.tapandpay.issuer;

/** Stand-in (see TapAndPay): the card holder's address sent with a push. */
public class UserAddress {
    String name, address1, locality, postalCode, countryCode, phoneNumber;

    /**
     * Only name has a getter here; the library's UserAddress has getters for every field.
     */
    public String getName() { return name; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final UserAddress a = new UserAddress();
        public Builder setName(String v) { a.name = v; return this; }
        public Builder setAddress1(String v) { a.address1 = v; return this; }
        public Builder setLocality(String v) { a.locality = v; return this; }
        public Builder setPostalCode(String v) { a.postalCode = v; return this; }
        public Builder setCountryCode(String v) { a.countryCode = v; return this; }
        public Builder setPhoneNumber(String v) { a.phoneNumber = v; return this; }
        public UserAddress build() { return a; }
    }
}
