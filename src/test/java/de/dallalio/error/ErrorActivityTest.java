/*
 * Drives ErrorActivity under Robolectric twice: first with intent extras that set the message and
 * ask for the store button instead of the login button, then with no extras, where a click on the
 * login button must post exactly one NetworkEvent.RELOAD on the default EventBus and leave the
 * screen finishing. The test object is itself the subscriber and collects posted events in a list.
 */
package de.dallalio.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.dallalio.events.NetworkEvent;
import de.dallalio.portalapp.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    public final List<NetworkEvent> events = new ArrayList<>();

    @Subscribe
    public void on(NetworkEvent event) {
        events.add(event);
    }

    @Test
    public void certificateErrorShowsTheStoreButtonAndTimeoutRetriesThroughReload() {
        Intent certificate = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("text", "cert").putExtra("showButton", false).putExtra("showButtonMarketplace", true);
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, certificate).setup().get();
        assertEquals("cert", ((TextView) screen.findViewById(R.id.errorMessage)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appStoreButton).getVisibility());

        // Built without an intent, so none of the extras above are set, and the store button must
        // stay hidden.
        ErrorActivity timeout = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertEquals(View.INVISIBLE, timeout.findViewById(R.id.appStoreButton).getVisibility());
        // Registering only around the click, and unregistering in finally even if the click
        // throws, keeps this object off the shared default bus outside the click.
        EventBus.getDefault().register(this);
        try {
            timeout.findViewById(R.id.loginButton).performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // List equality means RELOAD was the one and only event posted during the click.
        assertEquals(List.of(NetworkEvent.RELOAD), events);
        assertTrue(timeout.isFinishing());
    }
}
