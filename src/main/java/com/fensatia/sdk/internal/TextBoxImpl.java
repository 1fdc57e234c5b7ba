/*
 * Decodes a TextBoxData into a TextBox. The constructor copies the label, text and size limits,
 * and turns the packed constraints int into a list of names once. Every getter returns a stored
 * field, and setUserResponse writes the only field changed after construction. toString reports
 * everything except the user response.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.TextBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only view of a text box built from TextBoxData. Only the user response can change after
 * construction.
 */
final class TextBoxImpl implements TextBox {
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    private String label;
    private int maxSize;
    private int minSize;
    private String text;
    /**
     * This list is unmodifiable, so callers of getConstraints cannot change it.
     */
    private List<String> constraints;

    private String userResponse;

    TextBoxImpl(TextBoxData textBox2) {
        this.label = textBox2.label;
        this.text = textBox2.text;
        this.minSize = textBox2.minSize;
        this.maxSize = textBox2.maxSize;
        int i = textBox2.constraints;
        // The low 16 bits select the input type, the higher bits are independent flags.
        int i2 = 65535 & i;
        ArrayList arrayList = new ArrayList();
        // Input types 0 to 5 each add one name. Any other low value, for example 6, adds no type
        // name, so the list may hold only flags or be empty.
        if (i2 == 0) {
            arrayList.add("any");
        } else if (i2 == 1) {
            arrayList.add("emailaddr");
        } else if (i2 == 2) {
            arrayList.add("numeric");
        } else if (i2 != 3) {
            if (i2 != 4) {
                if (i2 == 5) {
                    arrayList.add("decimal");
                }
            } else {
                arrayList.add("url");
            }
        } else {
            arrayList.add("phonenumber");
        }
        // Flags occupy bits 16 to 21 and are added after the type in a fixed order. Higher bits
        // are ignored. For example, 65538 has low part 2 and bit 65536 set, so it gives
        // ["numeric", "password"].
        if ((65536 & i) == 65536) {
            arrayList.add("password");
        }
        if ((131072 & i) == 131072) {
            arrayList.add("uneditable");
        }
        if ((262144 & i) == 262144) {
            arrayList.add("sensitive");
        }
        if ((524288 & i) == 524288) {
            arrayList.add("non_predictive");
        }
        if ((1048576 & i) == 1048576) {
            arrayList.add("initial_caps_word");
        }
        if ((i & 2097152) == 2097152) {
            arrayList.add("initial_caps_sentence");
        }
        this.constraints = Collections.unmodifiableList(arrayList);
        // The response starts as an empty string rather than null.
        this.userResponse = "";
    }

    @Override // com.fensatia.sdk.TextBox
    public final String getLabel() {
        String str;
        int i = nextSlot + 61;
        lastSlot = i % 128;
        if ((i % 2 != 0 ? (char) 1 : (char) 0) != 0) {
            str = this.label;
            int length = ((Object[]) null).length;
        } else {
            str = this.label;
        }
        return str;
    }

    @Override // com.fensatia.sdk.TextBox
    public final String getText() {
        String str;
        int i = lastSlot + 51;
        nextSlot = i % 128;
        if (i % 2 != 0) {
            str = this.text;
        } else {
            str = this.text;
            ((TextBoxImpl) null).superHashCode();
        }
        int i3 = nextSlot + 125;
        lastSlot = i3 % 128;
        int i4 = i3 % 2;
        return str;
    }

    @Override // com.fensatia.sdk.TextBox
    public final int getMinSize() {
        int i = nextSlot + 43;
        lastSlot = i % 128;
        int i2 = i % 2;
        int i3 = this.minSize;
        int i4 = lastSlot + 113;
        nextSlot = i4 % 128;
        int i5 = i4 % 2;
        return i3;
    }

    @Override // com.fensatia.sdk.TextBox
    public final int getMaxSize() {
        int i = nextSlot + 119;
        lastSlot = i % 128;
        if ((i % 2 != 0 ? '_' : '%') != '%') {
            int i2 = this.maxSize;
            int i3 = 75 / 0;
            return i2;
        }
        return this.maxSize;
    }

    @Override // com.fensatia.sdk.TextBox
    public final List<String> getConstraints() {
        int i = nextSlot + 87;
        lastSlot = i % 128;
        int i2 = i % 2;
        List<String> list = this.constraints;
        int i3 = nextSlot + 123;
        lastSlot = i3 % 128;
        if ((i3 % 2 != 0 ? 'Y' : '<') != 'Y') {
            return list;
        }
        ((TextBoxImpl) null).superHashCode();
        return list;
    }

    @Override // com.fensatia.sdk.TextBox
    public final void setUserResponse(String str) {
        int i = nextSlot + 53;
        lastSlot = i % 128;
        int i2 = i % 2 != 0 ? 'B' : '-';
        // The value is stored as given, including null, and is not checked against minSize or
        // maxSize.
        this.userResponse = str;
        if (i2 == 'B') {
            int length = ((Object[]) null).length;
        }
    }

    @Override // com.fensatia.sdk.TextBox
    public final String getUserResponse() {
        String str;
        int i = nextSlot + 67;
        lastSlot = i % 128;
        if (i % 2 == 0) {
            str = this.userResponse;
        } else {
            str = this.userResponse;
            ((TextBoxImpl) null).superHashCode();
        }
        return str;
    }

    @Override
    public final String toString() {
        // userResponse is left out of this text, so printing the object does not show what the
        // user typed.
        StringBuilder sb = new StringBuilder("TextBox{label='");
        sb.append(this.label);
        sb.append('\'');
        sb.append(", text='");
        sb.append(this.text);
        sb.append('\'');
        sb.append(", minSize=");
        sb.append(this.minSize);
        sb.append(", maxSize=");
        sb.append(this.maxSize);
        sb.append(", constraints=");
        sb.append(this.constraints);
        sb.append('}');
        String string = sb.toString();
        int i = nextSlot + 83;
        lastSlot = i % 128;
        if ((i % 2 == 0 ? '\\' : (char) 15) != 15) {
            return string;
        }
        ((TextBoxImpl) null).superHashCode();
        return string;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
