// Stand-in for the Google Mobile Ads SDK: no ad server here. A request carries nothing; AdView
// answers every load with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public final class AdRequest {

	/** The code given to AdListener.onAdFailedToLoad when no ad is served. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
