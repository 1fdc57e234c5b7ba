package com.google.android.gms.tapandpay.issuer;

/** Stand-in (see TapAndPay): what the issuer app hands the wallet to add a card. */
public class PushTokenizeRequest {
    byte[] opaquePaymentCard;
    int network, tokenServiceProvider;
    String displayName, lastDigits;
    UserAddress userAddress;

    public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
    public String getDisplayName() { return displayName; }
    public String getLastDigits() { return lastDigits; }
    public UserAddress getUserAddress() { return userAddress; }

    public static class Builder {
        private final PushTokenizeRequest r = new PushTokenizeRequest();
        public Builder setOpaquePaymentCard(byte[] v) { r.opaquePaymentCard = v; return this; }
        public Builder setNetwork(int v) { r.network = v; return this; }
        public Builder setTokenServiceProvider(int v) { r.tokenServiceProvider = v; return this; }
        public Builder setDisplayName(String v) { r.displayName = v; return this; }
        public Builder setLastDigits(String v) { r.lastDigits = v; return this; }
        public Builder setUserAddress(UserAddress v) { r.userAddress = v; return this; }
        public PushTokenizeRequest build() { return r; }
    }
}
