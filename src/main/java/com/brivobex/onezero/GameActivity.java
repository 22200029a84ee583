/*
 * Runs the game screen around a native engine. onCreate stops at once if the engine library did
 * not load; otherwise it passes the locale's country and the screen density to the engine,
 * installs a GameView, and starts a 300 ms timer. Each tick runs on the UI thread and, while
 * appReady is true, polls the engine for requests: finishing the activity, starting or showing
 * ads, and opening store pages. It also reports network state every 60 ticks. onResume and onPause
 * switch appReady and the view, so polling only acts while the activity is in the foreground.
 * interstitialAd is set by the load callback and cleared on dismissal or failure, which lets a
 * later request load again.
 */
package com.brivobex.onezero;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity {
	GameView gameView;
	Timer timer;
	TimerTask timerTask;
	boolean useProjectSpecificAdUnitId = true;
	boolean appReady = false;
	int connectivityServiceTimer = 0;
	InterstitialAd interstitialAd;
	Uri imageUri = null;
	/**
	 * Doubles the sample size until the scaled image fits maxWidth by maxHeight, or until a side
	 * drops below 64 (at most 100 rounds). options must already hold outWidth and outHeight.
	 * Example: 4000x3000 into 1000x1000 gives 2 (2000x1500), then 4 (1000x750, fits), so it
	 * returns 4. Example: 200x100 into 50x50 gives 2 (100x50), then 4 (50x25 < 64), so it returns
	 * 4.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int maxWidth, int maxHeight) {
		// Current (scaled) height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		for (int it = 0; it < 100; it++){
			if (height > maxHeight || width > maxWidth) {
				inSampleSize *= 2;
				height = options.outHeight / inSampleSize;
				width = options.outWidth / inSampleSize;
				if (height < 64 || width < 64){
					break;
				}
			}else{
				break;
			}
		}
		return inSampleSize;
	}

    private void hideSystemUI() {
        // Enables sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int countryCode = 0;
		int dpi=100;
		super.onCreate(savedInstanceState);
		// attempt to immersive mode
        hideSystemUI();
		// Any GameLib.call would throw UnsatisfiedLinkError here, so the activity ends before the
		// timer or view exist.
		if(!GameLib.libraryOk){
			Toast.makeText(getApplicationContext(), "Please re-install this app. An installation error occurred.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		String country=getApplicationContext().getResources().getConfiguration().locale.getCountry();
		if( country.length() >= 2 ){
			// Packs two country letters into one int, the first in the low byte: "US" gives 85 +
			// 83*256 = 21333; a shorter country leaves 0.
			countryCode=country.charAt(0) + (country.charAt(1) << 8);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Rounds the horizontal dpi to the nearest whole number, e.g. 320.6 becomes 321.
		dpi = (int)(metrics.xdpi + 0.499999f);
		// The engine gets locale and density before the GL view and its renderer start making
		// calls.
		GameLib.call(0,countryCode,dpi,0);
		gameView = new GameView(getApplication());
		setContentView(gameView);

		interstitialAd = null;

		// Create timer
		timer = new Timer();
		timerTask = new TimerTask(){

			@Override
			public void run() {
				// Timer ticks run on a background thread; posting to the UI thread keeps engine
				// polls, activity calls and ad APIs on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NetworkInfo networkInfo;
						ConnectivityManager connectivityManager;
						if(appReady){
							int requestAction;
							// See if we need to end the app
							requestAction = GameLib.call(7,0,0,0);
							if(requestAction == 1) finish();

							// check connectivity
							if(connectivityServiceTimer <= 0){
								connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
								networkInfo=connectivityManager.getActiveNetworkInfo();
								if(networkInfo!=null){
									GameLib.call(11,networkInfo.isConnected()?1:0,0,0);
								}else{
									GameLib.call(11,0,0,0);
								}
								connectivityServiceTimer = 60;
							}
							connectivityServiceTimer--;

							requestAction = GameLib.call(9,0,0,0);
							if(requestAction == 4){
								// ads on
								OnInitializationCompleteListener listener = new OnInitializationCompleteListener() {
									@Override
									public void onInitializationComplete(InitializationStatus initializationStatus) {
										GameLib.call(9,4,0,0);
									}
								};
								MobileAds.initialize(GameActivity.this, listener);
							}else if(requestAction == 1){
								// request interstitial
								if(interstitialAd == null){
									loadInterstitial();
								}
							}else if(requestAction == 2){
								// show interstitial
								if(interstitialAd != null){
									interstitialAd.show(GameActivity.this);
								}
							}
							// Any positive request is acknowledged, even a code not handled above.
							if(requestAction>0) GameLib.call(20,0,0,0);

							requestAction = GameLib.call(9,3,0,0);
							// Codes 1 to 4 open a store page; other positive codes open nothing
							// but are still acknowledged below.
							if(requestAction > 0){
								boolean fail=false;
								Uri url = null;
								if(requestAction==1) url = Uri.parse("market://details?id="+getPackageName());
								else if(requestAction==2) url = Uri.parse("market://search?q=pub:Example Studio");
								else if(requestAction==3) url = Uri.parse("market://details?id=com.brivobex.onezero");
								else if(requestAction==4) url = Uri.parse("market://details?id=com.brivobex.zeroeight");
								else fail=true;
								if(!fail){
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(url);
									// With no app to handle the store link, the exception is
									// swallowed and the request still counts as handled.
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
									}
								}
								GameLib.call(20,3,0,0);
							}
						}
					}
				});
			}
		};
		// The first tick comes after 1 ms, then one every 300 ms until onDestroy cancels it.
		timer.schedule(timerTask, 1, 300);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Immersive flags are applied again each time focus returns, since the system bars can
        // reappear while focus is lost.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();  
	}

	@Override
	public void onStop() {
		super.onStop();  
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// kill timer
		if(GameLib.libraryOk){
			timerTask.cancel();
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(GameLib.libraryOk){
			gameView.onResume();
			appReady = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(GameLib.libraryOk){
			gameView.onPause();
			// Clearing appReady makes the timer ticks skip all engine polling while paused.
			appReady = false;
			GameLib.call(2,0,0,0);
		}
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never closes the activity directly; the engine can ask to
		// finish through the timer's poll.
		if(GameLib.libraryOk) GameLib.call(8,0,0,0);
	}
	
	/**
	 * Started only when the engine asks and no ad is held. The engine gets 21 when the ad loads,
	 * 22 on load failure and 23 on dismissal; a failed show clears the ad without notifying.
	 */
	public void loadInterstitial(){
		AdRequest adRequest = new AdRequest.Builder().build();
		String interstitialAdId;
		interstitialAdId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		InterstitialAd.load(this, interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				GameLib.call(21,0,0,0);
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						interstitialAd = null;
						GameLib.call(23,0,0,0);
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError error) {
						interstitialAd = null;
					}

					@Override
					public void onAdShowedFullScreenContent() {}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				GameLib.call(22,0,0,0);
				interstitialAd = null;
			}
		});
	}
}
