/*
 * Checks under Robolectric that a showToast call sent through Page's CLX_MAP bridge, with a JSON
 * toastMessage, puts exactly that text on the latest toast.
 */
package com.selrinix.maptoastweb;

import static org.junit.Assert.assertEquals;

import com.selrinix.webview.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapToastWebInterfaceTest {

    @Test
    public void showToastShowsTheMessage() {
        new Page().exec("MapToastWebInterface", "showToast", "cb1", "{\"toastMessage\":\"Gespeichert\"}");
        assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
    }
}
