package com.fensatia.sdk.internal;

/** A text box of an auth as the server describes it. */
public final class TextBoxData {
    public String label;
    public String text;
    public int minSize;
    public int maxSize;
    public int constraints;
}
