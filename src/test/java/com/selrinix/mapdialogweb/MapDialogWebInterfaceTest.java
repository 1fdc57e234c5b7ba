/*
 * Drives the MapDialogWebInterface confirm action through a Page, the way a JS call from the web
 * page would. It then checks the native AlertDialog that opens and the answer that callback id cb9
 * receives after the positive button is pressed.
 */
package com.selrinix.mapdialogweb;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrinix.webview.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapDialogWebInterfaceTest {

    @Test
    public void confirmAnswersTrueWhenTheUserConfirms() {
        final Page page = new Page();
        // The args JSON supplies the dialog's title, message and both button labels, so the
        // asserts below can find the message and the positive label in the shown dialog.
        page.exec("MapDialogWebInterface", "confirm", "cb9",
                "{\"title\":\"Abmelden\",\"message\":\"Wirklich abmelden?\",\"cancel\":\"Nein\",\"confirm\":\"Ja\"}");

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wirklich abmelden?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Ja", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the answer has reached the page
        // before lastAnswer is read.
        ShadowLooper.idleMainLooper();

        // The page receives the callback id, a space, then the JSON result.
        assertEquals("cb9 {\"result\":true}", page.lastAnswer());
    }
}
