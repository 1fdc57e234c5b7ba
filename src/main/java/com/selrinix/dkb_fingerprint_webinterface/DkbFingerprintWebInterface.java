package com.selrinix.dkb_fingerprint_webinterface;

import com.selrinix.mapfingerprintweb.MapFingerprintWebInterface;

/**
 * The app's fingerprint plugin (singleton "MapFingerprintWebInterface"); the host sets NATIVE_UI.
 */
public class DkbFingerprintWebInterface extends MapFingerprintWebInterface {
}
