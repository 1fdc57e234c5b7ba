/*
 * Converts a JSON object of objects into a map of maps. For example, {"a":{"x":"1"}} becomes
 * {a={x=1}}. A null argument gives an empty map. A top-level value that is not an object makes
 * getJSONObject throw JSONException to the caller.
 */
package com.fensatia.sdk.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to parse nested string maps.
 */
public final class StringMapParser extends ReceiptProtocol {

    public static Map<String, Map<String, String>> parseNestedMap(
            JSONObject mapObj) throws JSONException {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        if (mapObj == null) {
            return map;
        }

        Iterator<String> scopeIter = mapObj.keys();
        while (scopeIter.hasNext()) {
            String scope = scopeIter.next();
            JSONObject paramMapObj = mapObj.getJSONObject(scope);

            Iterator<String> paramIter = paramMapObj.keys();

            Map<String, String> paramMap = new HashMap<String, String>();
            while (paramIter.hasNext()) {
                String paramName = paramIter.next();
                // Each inner value is read with getString, and the inner map is stored under its
                // scope only after every parameter has been read.
                String paramValue = paramMapObj.getString(paramName);
                paramMap.put(paramName, paramValue);
            }
            map.put(scope, paramMap);
        }
        return map;
    }

}
