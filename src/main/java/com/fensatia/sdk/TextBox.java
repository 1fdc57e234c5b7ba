/*
 * A text field on an auth with size bounds and constraints, holding the user's response.
 */
package com.fensatia.sdk;

import java.util.List;

public interface TextBox {
    String getLabel();

    String getText();

    int getMinSize();

    int getMaxSize();

    List<String> getConstraints();

    void setUserResponse(String response);

    String getUserResponse();
}
