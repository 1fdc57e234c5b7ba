/*
 * Tests the card-control screens of VisaCtcActivity against BankStandIn: the alert threshold,
 * switching off a continent's countries, and the notice on entering another country. Each test
 * resets the bank first and calls cleanUp last; settings are checked by loading the cards again
 * with the same session and reading the first card's transaction controls. The location test
 * replaces Geocoder with CountryGeocoder, so the test sets the country of each delivered location.
 */
package com.selrinix.dkbvisactc;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.selrinix.dkbvisactc.countrycontrols.LocationServicesManager;
import com.selrinix.dkbvisactc.countrycontrols.VisaCtcCountrySettingsFragment;
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl;
import com.selrinix.map_custom_components.MapEditTextCell;
import com.selrinix.map_custom_components.MapSwitchCell;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndCountrySettingsTest {

    @Before
    public void bank() { BankStandIn.reset(); }

    @After
    public void end() { cleanUp(); }

    /**
     * A fragment is found by the tag equal to its class's toString(), waiting until it is attached
     * before its view is returned.
     */
    private static View screen(VisaCtcActivity a, Class<?> fragment) throws Exception {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(fragment.toString()) != null);
        return a.getSupportFragmentManager().findFragmentByTag(fragment.toString()).requireView();
    }

    private static TransactionControl control(VisaCtcActivity a, TransactionControl.Type type) {
        // Reads the first card only; a control type it lacks fails with the type as message.
        for (TransactionControl c : a.viewPageVisaCtcAdapter.getCards()[0].getTransactionControls()) if (c.getType() == type) return c;
        throw new AssertionError(type);
    }

    @Test
    public void alertThresholdIsPutAndAThresholdThatIsNoNumberChangesNothing() throws Exception {
        HashMap<String, String> session = login("max", "54321");
        VisaCtcActivity a = load(session);
        a.loadNotificationScreen(0, false);
        EditText amount = ((MapEditTextCell) screen(a, VisaCtcNotificationFragment.class).findViewById(R.id.payment_threshold)).getEditTextCell().getEditTextSettingsCell();
        idle(2);
        // update returns once the bank's answer to this change has arrived and the re-sync after
        // it has run.
        update(() -> {
            amount.setText("25");
            amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        });

        // A value that is no number makes the field show the stored 25.0 again and starts no
        // service.
        amount.setText("zwanzig");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "25.0".equals(amount.getText().toString()));
        assertNull(shadowOf(a).peekNextStartedService());

        // A fresh load reads the threshold saved at the bank and shows decline alerts switched on.
        VisaCtcActivity b = load(session);
        assertEquals(25.0, control(b, TransactionControl.Type.CONTACTLESS).getAlertThreshold(), 0.0);
        assertTrue(control(b, TransactionControl.Type.CONTACTLESS).getAlertOnDecline());
    }

    @Test
    public void switchingOffAContinentDeclinesItsCountriesAtTheBank() throws Exception {
        HashMap<String, String> session = login("max", "54321");
        VisaCtcActivity a = load(session);
        a.loadCountryControlsScreen(0);
        View countries = screen(a, VisaCtcCountrySettingsFragment.class);
        ShadowAlertDialog.getLatestDialog().dismiss(); // hint: country-change notifications are off
        MapSwitchCell cell = countries.findViewById(R.id.continent_cell_europe);
        SwitchCompat europe = cell.getSwitchCell().getSwitchSettingsCell();
        waitFor(europe::isChecked);
        // The switch is tapped through the window, then update waits for the bank's answer.
        update(() -> tap(a, europe));
        // All four European countries are now off.
        assertEquals("0 von 4 Ländern aktiv", cell.getSwitchCell().getTextSettingsCell().getTextCell().getTextSubtitleSettingsCell().getText().toString());
        tap(a, cell.getSwitchCell().getTextSettingsCell()); // the cell opens its country list
        assertEquals(View.VISIBLE, countries.findViewById(R.id.country_list_europe).getVisibility());

        // The reloaded card's cross-border control declines all four of them but not USA.
        List<String> declined = Arrays.asList(control(load(session), TransactionControl.Type.CROSS_BORDER).getDeclineCountries());
        assertTrue(declined.containsAll(Arrays.asList("DEU", "FRA", "AUT", "ESP")));
        assertFalse(declined.contains("USA"));
    }

    /** A finger's tap on the middle of the view, as the window hands it down. */
    private static void tap(VisaCtcActivity a, View v) {
        // Centre of the view in window coordinates: with at[0] = 10 and width 100, x = 10 + 50 =
        // 60.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point, with the up event 50 ms after the down.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The device's geocoder: the country of every fix is {@link #country}. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * The country code every call returns; the test sets it before each location it delivers.
         */
        static String country;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Latitude, longitude and max are not used: each call returns one address whose
            // country code comes from the field.
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode(country);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void enteringAnotherCountryNotifiesForTheEnabledCardAlsoAfterARestart() throws Exception {
        new LocationServicesManager(app()).requestLocationUpdates("4930********9012");
        // Removes every registered location request, so only the boot broadcast below can register
        // them again.
        for (PendingIntent p : FusedLocationProviderClient.registered()) { // the phone restarts: Play services forgets the requests
            LocationServices.getFusedLocationProviderClient(app()).removeLocationUpdates(p);
        }
        // The boot broadcast must restore the request for the card; without it no location would
        // reach the app.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        // A location in DE and then one in FR; only the change to France gives a notification,
        // which names the card's masked number.
        for (String country : new String[]{"DE", "FR"}) {
            CountryGeocoder.country = country;
            FusedLocationProviderClient.deliver(app(), new Location("fused"));
            idle(2);
        }
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Willkommen in Frankreich", shadowOf(shown.get(0)).getContentTitle().toString());
        assertTrue(shadowOf(shown.get(0)).getContentText().toString().contains("4930********9012"));
    }
}
