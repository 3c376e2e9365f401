// Stand-in for the ad SDK's banner view: it loads and shows no ad, it only takes its place in the layout.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Ignores adSize and adUnitId, which the SDK's AdView uses to size the banner and request its
	 * ad.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
