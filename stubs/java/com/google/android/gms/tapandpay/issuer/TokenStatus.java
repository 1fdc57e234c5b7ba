package com.google.android.gms.tapandpay.issuer;

/** Stand-in (see TapAndPay): the state of one token in the wallet. */
public class TokenStatus {
    private final String issuerTokenId;
    private final int tokenState;
    private final boolean selected;

    public TokenStatus(String issuerTokenId, int tokenState, boolean selected) {
        this.issuerTokenId = issuerTokenId;
        this.tokenState = tokenState;
        this.selected = selected;
    }

    public String getIssuerTokenId() { return issuerTokenId; }
    public int getTokenState() { return tokenState; }
    public boolean isSelected() { return selected; }
}
