package com.fensatia.sdk.internal;

import java.io.IOException;

/**
 * EncodingException class.
 * <p>
 * This class extends <code>IOException</code>.
 */
public final class EncodingException extends IOException {
 /**
  * Extends IOException, so callers that handle I/O failures catch it too.
  */
 public EncodingException(String detailMessage) {
  super(detailMessage);
 }
}
