package com.fensatia.sdk.internal;

import com.fensatia.sdk.Button;

/**
 * <p>An object that listens for {@link AuthButton} selection.</p>
 */
interface ButtonSelectionListener {
    /**
     * @param button the selected button
     */
    void selectButton(Button button);
}
