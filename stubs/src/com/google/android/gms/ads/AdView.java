// Stand-in for the Google Mobile Ads SDK: no ad server here. An empty View (it draws nothing);
// every loadAd is answered, on the main thread, with onAdFailedToLoad(ERROR_CODE_NO_FILL), as
// when nothing is served, so the screens collapse the ad area.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private static final String TAG = "StandIn.AdView";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private boolean destroyed = false;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener set at the time of the call. */
	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd: no ad server, answering no fill");
		final AdListener listener = adListener;
		if (listener == null || destroyed) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	/** After destroy, pending and later loads answer nothing. */
	public void destroy() {
		destroyed = true;
		adListener = null;
	}
}
