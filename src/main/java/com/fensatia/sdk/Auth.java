/*
 * Read-only view of an auth request: title, text, name-value pairs, buttons and text boxes.
 */
package com.fensatia.sdk;

import java.util.List;

public interface Auth {
    String getId();

    String getTitle();

    String getText();

    List<NameValue> getNameValues();

    List<Button> getButtons();

    List<TextBox> getTextBoxes();
}
