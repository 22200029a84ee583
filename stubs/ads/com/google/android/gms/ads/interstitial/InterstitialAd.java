// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members GameActivity calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
	private FullScreenContentCallback callback;

	// Answers later on the main looper: an ad when the device has an active connection, else a failure.
	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		final boolean connected = networkInfo != null && networkInfo.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) loadCallback.onAdLoaded(new InterstitialAd());
				else loadCallback.onAdFailedToLoad(new LoadAdError());
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	// The stand-in ad has nothing to show, so it closes as soon as it is shown.
	public void show(Activity activity) {
		// Without a callback nothing happens, unlike the SDK, which still shows the ad.
		if (callback == null) return;
		callback.onAdShowedFullScreenContent();
		callback.onAdDismissedFullScreenContent();
	}
}
