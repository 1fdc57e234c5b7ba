/*
 * Declares one method that returns request headers as name-to-value string pairs.
 */
package de.dallalio.rest;

import java.util.Map;

public interface RequestHeadersSupplier {
    Map<String, String> headers();
}
