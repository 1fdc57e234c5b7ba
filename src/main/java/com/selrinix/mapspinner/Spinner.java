/*
 * A WebView that shows a loading page and ignores touches for a configured lock time, after which
 * a touch hides it. showSpinner starts a timer whose task posts to the UI thread to install the
 * hiding touch listener. hideSpinner and detaching both cancel that timer, and the pending flag
 * lets a reattached view restart the lock.
 */
package com.selrinix.mapspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class Spinner extends WebView {
	private Integer interactionLockDuration;

	private Timer loadingViewTimer = new Timer();

	// True while the interaction lock of a shown spinner has not yet elapsed.
	private boolean interactionLockPending;

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.Spinner, 0, 0);
		try {
			// Both attributes are required, so a layout missing either one fails inflation with a
			// RuntimeException.
			if (!a.hasValue(R.styleable.Spinner_spinnerHtml)) {
				throw new RuntimeException("attribute spinnerHtml is not defined");
			}
			if (!a.hasValue(R.styleable.Spinner_interactionLockDuration)) {
				throw new RuntimeException("attribute interactionLock is not defined");
			}
			String spinnerHtml = a.getString(R.styleable.Spinner_spinnerHtml);
			this.loadUrl(spinnerHtml);
			interactionLockDuration = a.getInt(R.styleable.Spinner_interactionLockDuration, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Hide the Spinner.
	 */
	public void hideSpinner() {
		interactionLockPending = false;
		loadingViewTimer.cancel();
		loadingViewTimer.purge();
		this.setVisibility(View.GONE);
	}

	/**
	 * Shows the Spinner. After the interaction lock duration has passed, a touch hides it.
	 */
	public void showSpinner() {
		this.setOnTouchListener(null);
		this.setVisibility(View.VISIBLE);
		loadingViewTimer.cancel();
		loadingViewTimer.purge();
		// A cancelled java.util.Timer cannot schedule again, so each show replaces it with a fresh
		// one.
		loadingViewTimer = new Timer();
		interactionLockPending = true;
		loadingViewTimer.schedule(new TimerTask() {
			public void run() {
				// TimerTask runs on the timer's own thread, and posting moves the listener change
				// onto the view's UI thread.
				Spinner.this.post(new Runnable() {
					@Override
					public void run() {
						interactionLockPending = false;
						Spinner.this.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								hideSpinner();
								return true;
							}
						});
					}
				});
			}
		}, interactionLockDuration);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag survives a detach that cancelled the timer, so reattaching restarts the full
		// lock, for example another 500 ms when the duration is 500.
		if (interactionLockPending) {
			showSpinner();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		loadingViewTimer.cancel();
		loadingViewTimer.purge();
		super.onDetachedFromWindow();
	}
}
