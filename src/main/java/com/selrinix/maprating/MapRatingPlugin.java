/*
 * Decides on each call to utilizeRatingDialog whether to show a dialog asking the user to rate the
 * app. It compares resource thresholds against counters kept in MapCorePersistenceManager.
 * evaluateFirstLaunchDate records the first launch once, incrementLaunchCounter adds one launch,
 * and both return this so calls can be chained. The dialog's buttons update the persisted flags:
 * rate opens the market URL and marks it clicked, the neutral button records a reminder time, and
 * the negative button stops further prompts. instance() builds a new object on every call, so only
 * the persisted values carry over from one call to the next.
 */
package com.selrinix.maprating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;

/**
 * Plugin that asks the user to rate the app defined in the rating configuration.
 */

public class MapRatingPlugin {

    /**
     * The launch data and the user's choices are persisted under these keys, so renaming a key
     * loses the value stored under it.
     */
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_LAUNCH_COUNTER = "launch_count";
    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    private static final String PREF_DONT_SHOW = "dontshow";
    private static final String PREF_RATE_CLICKED = "rateclicked";

    private final MapCorePersistenceManager shared;
    private final Context context;
    /**
     * The dialog reference only prevents a second dialog from the same object; separate objects
     * from instance() do not see each other's dialog.
     */
    private AlertDialog alertDialog;

    private MapRatingPlugin(Context context) {
        this.context = context;
        shared = MapCorePersistenceManager.instance(context);

    }

    public static MapRatingPlugin instance(Context context) {
        return new MapRatingPlugin(context);
    }

    public void utilizeRatingDialog() {
        // Both periods are read in minutes and converted to milliseconds below.
        final int remindPeriod = this.context.getApplicationContext().getResources().getInteger(R.integer.rating_remind_period);
        final int minTime = this.context.getApplicationContext().getResources().getInteger(R.integer.rating_min_time);
        final int minLaunches = this.context.getApplicationContext().getResources().getInteger(R.integer.rating_min_launches);
        final String ratingUrl = this.context.getApplicationContext().getResources().getString(R.string.rating_market_url);

        // All three checks must pass: the user has not declined, has not already rated, and at
        // least minLaunches launches are recorded.
        if (!shared.lookupBoolean(PREF_DONT_SHOW) &&
                !shared.lookupBoolean(PREF_RATE_CLICKED) &&
                shared.lookupLong(PREF_LAUNCH_COUNTER) >= minLaunches) {
            // Example: a first launch at time T with minTime 5 gives T + 5 * 60 * 1000 = T +
            // 300000 ms, so the dialog stays hidden for the first five minutes.
            Long datePlusTime = shared.lookupLong(PREF_DATE_FIRST_LAUNCHED) + (minTime * 60 * 1000L);
            if (System.currentTimeMillis() >= datePlusTime) {
                // The reminder delay is measured the same way, starting from the last press of the
                // neutral button.
                Long remindPlusTime = shared.lookupLong(PREF_DATE_REMINDER_PRESSED) + (remindPeriod * 60 * 1000L);
                // 0 means "remind later" was never pressed.
                if (shared.lookupLong(PREF_DATE_REMINDER_PRESSED, 0L) == 0 || System.currentTimeMillis() >= remindPlusTime) {
                    showDialog(ratingUrl);
                }
            }
        }
    }

    public MapRatingPlugin evaluateFirstLaunchDate() {
        // Only the first call ever stores a date; later calls keep the original one.
        if (shared.lookupLong(PREF_DATE_FIRST_LAUNCHED, 0L) == 0) {
            shared.store(PREF_DATE_FIRST_LAUNCHED, System.currentTimeMillis());
        }

        return this;
    }

    public MapRatingPlugin incrementLaunchCounter() {
        // A missing counter reads as 0, so the first call stores 1.
        shared.store(PREF_LAUNCH_COUNTER, shared.lookupLong(PREF_LAUNCH_COUNTER, 0L) + 1L);
        return this;
    }

    private void showDialog(String ratingUrl) {
        // If this object's dialog is still showing, it is not shown a second time.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.rating_dialog_title)
                    .setMessage(R.string.rating_dialog_msg)
                    .setPositiveButton(R.string.rating_dialog_btn_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openRatingActivity(ratingUrl);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.rating_dialog_btn_neutral, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // This restarts the remind period from now; the other checks still
                            // apply.
                            shared.store(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.rating_dialog_btn_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // This stops the dialog for good, because utilizeRatingDialog checks
                            // this flag first.
                            shared.store(PREF_DONT_SHOW, Boolean.valueOf(true));
                            dialog.cancel();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void openRatingActivity(String ratingUrl) {
        // The clicked flag is stored only after startActivity returns, so if starting the view
        // throws, the flag stays unset.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ratingUrl)));
        shared.store(PREF_RATE_CLICKED, Boolean.valueOf(true));
    }
}
