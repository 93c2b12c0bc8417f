// Stand-in for the ad service's interstitial (no ad service can be had here): loadAd fetches
// nothing and leaves it loaded; show makes no screen and only logs "show <ad unit id>".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The stub logs whether or not loadAd ran, while the real interstitial shows only once loaded.
	 */
	public void show() {
		Log.i("InterstitialAd", "show " + adUnitId);
	}
}
