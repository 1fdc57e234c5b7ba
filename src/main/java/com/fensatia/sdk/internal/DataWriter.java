package com.fensatia.sdk.internal;

/** Names of the typed-data field types, by type code minus one. */
public interface DataWriter {
    String[] FIELD_TYPE_NAMES = {"boolean", "byte", "char", "double", "float", "int", "long", "short", "unsigned byte",
            "unsigned short", "string", "vector", "array"};
}
