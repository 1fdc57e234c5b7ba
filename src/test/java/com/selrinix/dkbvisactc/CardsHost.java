package com.selrinix.dkbvisactc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.selrinix.dkbsessionmanager.DKBCookieManager;

import example.bank.BankStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part for the card-control, wallet and splash tests: bank login, services, time. */
public final class CardsHost {
    public static final String HOST = "https://www.bank.example";

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Logs in at the stand-in bank and returns the session headers the app builds from the cookie. */
    public static HashMap<String, String> login(String user, String pin) {
        BankStandIn.start();
        return DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(app(), HOST, "DKBSESSID=" + BankStandIn.login(user, pin));
    }

    public static Intent cardControl(HashMap<String, String> session) {
        return new Intent(app(), VisaCtcActivity.class).putExtra("host", HOST).putExtra("sessionAndServerID", session);
    }

    /** Runs the main looper (advancing its clock) and the services the app starts until done. */
    @SuppressWarnings("unchecked")
    public static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Intent s = shadowOf(app()).getNextStartedService();
            if (s != null) {
                Robolectric.buildService((Class<Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public static View page(VisaCtcActivity a, String ephemeralId) {
        return a.<ViewPager>findViewById(R.id.viewPager).findViewWithTag(ephemeralId);
    }
}
