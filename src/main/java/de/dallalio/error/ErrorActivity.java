/*
 * Shows an error message with optional retry and marketplace buttons, configured through intent
 * extras. A semi-transparent WebView loads a local spinner page and serves as a loading overlay.
 * onLogin shows the overlay, posts NetworkEvent.RELOAD on the default EventBus and finishes. A
 * Timer makes the overlay dismissable by touch only after ten seconds, and it is cancelled
 * whenever the spinner is hidden and on destroy. The same WebView also loads the marketplace URL
 * when the store button is pressed.
 */
package de.dallalio.error;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.dallalio.events.NetworkEvent;
import de.dallalio.portalapp.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class ErrorActivity extends FragmentActivity {

    public final static String TAG = ErrorActivity.class.getName();

    public static final String TEXT = "text";
    public static final String SHOW_BUTTON = "showButton";
    public static final String SHOW_BUTTON_MARKETPLACE = "showButtonMarketplace";

    private boolean showButton = true;
    private boolean showButtonMarketplace = true;

    private WebView loadingView;
    /**
     * A cancelled Timer rejects new tasks. This initial instance is already cancelled in onCreate
     * through hideLoadingSpinner, so showLoadingSpinner always creates a new one.
     */
    private Timer loadingViewTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        // Set up the loading spinner web view
        loadingView = (WebView) findViewById(R.id.loadingWebView);
        loadingView.loadUrl("file:///android_asset/www/spinner.html");
        // ARGB colour with alpha 0x7f, roughly half-transparent white, so the screen behind the
        // spinner stays visible.
        loadingView.setBackgroundColor(0x7fffffff);
        loadingView.setClickable(false);

        String message = getString(R.string.error_text);
        showButton = true;
        // Without extras the retry button shows and the marketplace button hides. With extras,
        // both default to visible when their keys are missing; for example, extras holding only
        // TEXT show both buttons.
        showButtonMarketplace = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString(TEXT, getString(R.string.error_text));
            showButton = extras.getBoolean(SHOW_BUTTON, true);
            showButtonMarketplace = extras.getBoolean(SHOW_BUTTON_MARKETPLACE, true);

        }

        Button loginButton = (Button) findViewById(R.id.loginButton);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        loginButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);

        ImageButton appStoreButton = (ImageButton) findViewById(R.id.appStoreButton);
        appStoreButton.setVisibility(showButtonMarketplace ? View.VISIBLE : View.INVISIBLE);

        TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorMessage.setText(message);

        hideLoadingSpinner();
    }

    @Override
    protected void onDestroy() {
        loadingViewTimer.cancel();
        super.onDestroy();
    }

    /**
     * Not calling super means the back key has no effect on this screen.
     */
    @Override
    public void onBackPressed() {

        //do nothing
    }

    public void onLogin(View view) {

        //show loading spinner
        showLoadingSpinner();

        EventBus.getDefault().post(NetworkEvent.RELOAD);
        finish();
    }

    public void onGoToAppStore(View view) {

        String marketplace = getString(R.string.marketPlaceURL);
        loadingView.loadUrl(marketplace);
    }

    View.OnTouchListener hideSpinnerListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideLoadingSpinner();
            // Returning true consumes the touch so it does not reach the views underneath.
            return true;
        }
    };

    private void hideLoadingSpinner() {
        loadingView.setVisibility(View.GONE);
        loadingView.setOnTouchListener(null);

        loadingViewTimer.cancel();
        // purge removes the cancelled tasks from the timer's queue.
        loadingViewTimer.purge();
    }

    private void showLoadingSpinner() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setOnTouchListener(null);

        loadingViewTimer.cancel();
        loadingViewTimer.purge();
        // A new Timer is required because the one above was just cancelled.
        loadingViewTimer = new Timer();

        // After 10 seconds a touch on the spinner hides it again
        loadingViewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, hence the switch to the UI thread before
                // touching the view.
                timerMethod();
            }
        }, 10000);
    }
    private void timerMethod() {
        runOnUiThread(new Runnable () {

            @Override
            public void run() {

                // From now on, a touch on the overlay calls hideLoadingSpinner, which also clears
                // this listener again.
                loadingView.setOnTouchListener(hideSpinnerListener);
            }
        });
    }

}
