/*
 * A selectable answer option of an auth, with a label, a role and an optional PIN.
 */
package com.fensatia.sdk;

public interface Button {
    String getLabel();

    String getRole();

    boolean isPinRequired();

    void setPin(String pin);

    @Deprecated
    boolean validationRequired();

    boolean isValidationRequired();

    @Deprecated
    void setSelected(boolean selected);

    void select();

    boolean isSelected();
}
