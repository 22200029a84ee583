// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members GameActivity calls.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public abstract void onAdLoaded(InterstitialAd ad);

	public abstract void onAdFailedToLoad(LoadAdError adError);
}
