package com.selrinix.webview.web;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles interaction between the web viewing activity and the web view. This class should be extended so as to be
 * used as the javascript interface.
 */
public class MapCoreWebViewJsonHandler {
    private static final String LOG_TAG = MapCoreWebViewJsonHandler.class.getSimpleName();
    private static final String ERROR_CODE_UNEXPECTED_ERROR = "MAP1000";
    private static final String ERROR_MESSAGE_UNEXPECTED_ERROR = "Unexpected error";

    /**
     * This helper function reads from the json formatted {@link String} token, the element named {@link String} key.
     *
     * @param token The {@link String} token to be read, should be in JSON format.
     * @param key   The {@link String} key for the json element to be retrieved from the {@link String} token.
     * @return The {@link String} value of the referenced JSON element, or an empty {@link String} if it cannot be read.
     */
    protected String readJson(String token, String key) {
        String str = "";
        try {
            JSONObject obj = new JSONObject(token);
            str = (String) obj.get(key);
        } catch (JSONException exception) {
            // falls back to the empty string
        } catch (ClassCastException exception) {
            // value is not a string, falls back to the empty string
        }
        return str;
    }

    /**
     * General Error Return for methods handing commands from java script. This method wraps any message in a JSON format so
     * that all {@link String} return values are in a standard format and can be evaluated
     * in a standard way.
     *
     * @return A {@link String} status value in JSON format containing the error code and error message.
     */
    public String error() {
        return error(ERROR_CODE_UNEXPECTED_ERROR, ERROR_MESSAGE_UNEXPECTED_ERROR);
    }

    /**
     * General Error Return for methods handing commands from java script. This method wraps any message in a JSON format so
     * that all {@link String} return values are in a standard format and can be evaluated
     * in a standard way.
     *
     * @param errorCode    A {@link String} value for the error code.
     * @param errorMessage A {@link String} value for the error message.
     * @return A {@link String} status value in JSON format containing the error code and error message.
     */
    public String error(String errorCode, String errorMessage) {
        try {
            JSONObject json = new JSONObject();

            JSONObject errorObj = new JSONObject();
            errorObj.put("errorCode", errorCode);
            errorObj.put("errorMessage", errorMessage);

            json.put("success", false);
            json.put("error", errorObj);
            return json.toString();

        } catch (JSONException exception) {
            return "{\"success\": false, \"error\": [\"errorCode\": " + ERROR_CODE_UNEXPECTED_ERROR + ", \"errorMessage\": \"" + ERROR_MESSAGE_UNEXPECTED_ERROR + "\"]}";

        }
    }

    /**
     * General Success Return for methods handing commands from java script. This method wraps any message in a JSON format so
     * that all {@link String} return values are in a standard format and can be evaluated in a
     * standard way.
     *
     * @return A {@link String} status value in JSON format containing the success status.
     */
    public String success() {
        return success(true);
    }

    /**
     * General Success Return for methods handing commands from java script. This method wraps any message in a JSON format so
     * that all {@link String} return values are in a standard format and can be evaluated in a
     * standard way.
     *
     * @param flag A boolean value for the success status flag.
     * @return A {@link String} status value in JSON format containing the success status.
     */
    public String success(boolean flag) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", flag);
            return json.toString();

        } catch (JSONException exception) {
            return error();
        }
    }
}
