/*
 * A WebView that changes keyboard input. Numeric fields get a decimal-capable keyboard with a
 * plain input connection, other fields are marked as text, and a period key press is resent as a
 * comma key press. The JavaScript evaluation override only delegates to the superclass.
 */
package com.selrinix.webview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Enclosing class of Android {@link WebView}.
 *
 * this class is required to override some of the root behaviour of Android
 * Webview to allow needed functions in Javascript context.
 */
public class MapCoreWebView extends WebView {
    public MapCoreWebView(final Context context) {
        super(context);
    }

    public MapCoreWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCoreWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapCoreWebView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void evaluateJavascript(String s, ValueCallback<String> callback) {
        super.evaluateJavascript(s, callback);
    }

    /**
     * Override this method to allow input to numeric input field
     * @inhertidoc
     */
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        // This first call lets the superclass fill outAttrs, including inputType, before the check
        // below reads it.
        super.onCreateInputConnection(outAttrs);
        // TYPE_CLASS_NUMBER is 2, so a text class of 1 fails this test, while a phone class of 3
        // passes because 3 & 2 is 2.
        if ((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
            outAttrs.inputType = outAttrs.inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            return new BaseInputConnection(this, false);
        } else {
            outAttrs.inputType = outAttrs.inputType | InputType.TYPE_CLASS_TEXT;

            return super.onCreateInputConnection(outAttrs);
        }

    }

    /**
     * Replace period key events with comma key events.
     * @inheritdoc
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_PERIOD: {
                // The replacement carries only the original action and the comma code, so each
                // period down or up maps to one comma down or up.
                KeyEvent fakeKeyEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_COMMA);

                // The recursive call sees a comma, falls to the default branch and reaches the
                // superclass, so it cannot loop.
                dispatchKeyEvent(fakeKeyEvent);
                handled = true;

                break;

            }

            default:
                break;
        }

        return (!handled)
                ? super.dispatchKeyEvent(event)
                : handled;

    }
}
