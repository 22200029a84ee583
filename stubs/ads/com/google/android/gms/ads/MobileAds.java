// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members GameActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	// The stand-in has no adapters to start, so initialization completes at once.
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		listener.onInitializationComplete(new InitializationStatus() {});
	}
}
