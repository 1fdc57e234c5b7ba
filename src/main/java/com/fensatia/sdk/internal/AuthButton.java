/*
 * Wraps one choice as a selectable button: the label and category are copied, and the choice's
 * action strings are turned into flags once, at construction. Selecting goes through the shared
 * selection listener, which is told about this button before its own selected flag is set. The PIN
 * passed to setPin is kept in a package-private field.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Button;

import java.util.Arrays;
import java.util.List;

final class AuthButton implements Button {

    final boolean hasCapabilities;
    final boolean multifactorAllowed;

    private final String label;
    private final String role;
    private final boolean pinRequired;
    private final boolean validationRequired;
    boolean selected;
    private final ButtonSelectionListener selectionManager;

    String pin;

    AuthButton(Choice choice, ButtonSelectionListener selectionManager) {
        super();
        this.label = choice.label;
        this.role = choice.category;
        // Each flag is a plain membership test on the action list. For actions {"pin",
        // "cancelable"}, the button has capabilities, needs a PIN, needs validation and still
        // allows multifactor. An empty list sets only multifactorAllowed to true.
        List<String> l = Arrays.asList(choice.actions);
        this.hasCapabilities = l.size() != 0;
        this.pinRequired = l.contains("pin");
        this.validationRequired = l.contains("cancelable");
        this.multifactorAllowed = !l.contains("no_multifactor");
        this.selected = false;
        this.selectionManager = selectionManager;
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    @Override
    public final String getRole() {
        return this.role;
    }

    @Override
    public final boolean isPinRequired() {
        return this.pinRequired;
    }

    @Override
    public final void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    @Deprecated
    public final boolean validationRequired() {
        return this.validationRequired;
    }

    @Override
    public final boolean isValidationRequired() {
        return this.validationRequired;
    }

    @Override
    @Deprecated
    public final void setSelected(boolean selected) {
        // Only selecting notifies the listener; passing false just clears the flag without telling
        // it.
        if (selected)
            selectionManager.selectButton(this);

        this.selected = selected;
    }

    @Override
    public final void select() {
        selectionManager.selectButton(this);

        this.selected = true;
    }

    @Override
    public final boolean isSelected() {
        return this.selected;
    }

    @Override
    public final String toString() {
        return "Button{" + "label='" + label + '\'' + ", role='" + role + '\'' +
                ", pinRequired=" + pinRequired + ", validationRequired=" + validationRequired +
                ", selected=" + selected + '}';
    }
}
