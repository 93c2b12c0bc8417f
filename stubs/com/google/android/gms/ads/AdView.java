// Stand-in for the ad service's banner view (no ad service can be had here): an empty View that
// the layout inflates; loadAd fetches nothing and only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	/**
	 * The adSize and adUnitId layout attributes are ignored here, whereas the real AdView reads
	 * them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd");
	}
}
