/*
 * Declares no methods, so implementing it adds no obligations to a class.
 */
package com.fensatia.sdk.callback;

public interface AppMultifactorCallback {
}
