package com.fensatia.sdk.internal;

/**
 * One displayed choice with a label, a category and required actions.
 */
public final class Choice {
	public String label;
	public String[] actions;
	public String category;
}
