/*
 * Home screen that shows banner and native ads, an optional update prompt, and buttons whose
 * targets depend on the static AppConfig flags and MusicSplashActivity.deviceModel, which the
 * splash screen fills in before launching this activity. onCreate wires every button, builds the
 * exit dialog and loads a Facebook native ad and an AdMob interstitial, which the buttons and the
 * back key use later. Pressing back shows the rate dialog until the user has rated, then the exit
 * dialog with its native ad. The static currentActivity points at the latest instance and drives
 * the slide transition after button clicks.
 */
package com.velsavia.freemusidownapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.velsavia.freemusidownapp.music.MainFormMusicActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.listeners.RateDialogListener;
import com.velsavia.freemusidownapp.rating.RateDialogFactory;
import com.velsavia.freemusidownapp.rating.RatingPreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Built once in onCreate with exitDialogView as its content; onBackPressed shows it once the
	 * user has rated.
	 */
	android.support.v7.app.AlertDialog exitDialog;
	protected RatingPreferences appSettings;
	/**
	 * Inflated exit layout; the nativeAd listener adds each loaded ad into its native_ad_fb
	 * container, so the ad appears inside the exit dialog.
	 */
	View exitDialogView;
	Button playerButton;
	Button likerButton;
	Button mytButton;
	/**
	 * Native ad for the exit dialog, separate from the one loadNativeAd creates for the main
	 * screen.
	 */
	private NativeAd nativeAd;
	private String versionName;
	/**
	 * Loaded in onCreate; the myt button shows it when ready, and closing it requests a fresh ad
	 * and opens MainFormMusicActivity.
	 */
	public InterstitialAd interstitialAd;
	AlertDialog updateDialog = null;
	private AppConfig networkHelper;
	android.support.v7.app.AlertDialog.Builder exitDialogBuilder;
	/**
	 * Set to the newest MainActivity in onCreate; click handlers use it to apply the slide-in
	 * transition.
	 */
	public static AppCompatActivity currentActivity;
	public AdRequest adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this screen is in use; onStop and onDestroy clear the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		currentActivity = this;
		appSettings = RatingPreferences.getInstance(this);
		View rootView = getWindow().getDecorView().getRootView();
		AdMobAds.setupBanner(getApplicationContext(), rootView);
		FacebookAds.setupFacebookBanner(getApplicationContext(), rootView);
		this.playerButton = (Button) findViewById(R.id.Imghase);
		this.playerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FacebookAds.setupFacebookInterstitial(MainActivity.this.getApplicationContext());
				Intent intent = new Intent(MainActivity.this, MainActivityMusi.class);
				// CLEAR_TOP brings an existing MainActivityMusi in the task forward and closes the
				// activities above it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(intent);
			}
		});
		((LinearLayout) findViewById(R.id.llmore)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MainActivity.this.showPopup(view);
			}
		});
		networkHelper = new AppConfig(this);

		try {
			// versionName is only assigned when the package lookup succeeds; it feeds the isOlder
			// check below.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		loadNativeAd(this);

		// The update dialog appears only when online and the installed versionName, compared
		// number by number, is below requiredVersion. For example, installed "1.0" against
		// required "1.1" or "1.0.1" shows it.
		if (networkHelper.isNetworkConnected() && isOlder(versionName, MusicSplashActivity.requiredVersion)) {
			LayoutInflater inflater =
					(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View alertDialogLayout = inflater.inflate
					(R.layout.dialog_update_musi, null);
			TextView positiveButton = (TextView) alertDialogLayout.findViewById
					(R.id.dialog_button_positive);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
					.setView(alertDialogLayout);
			updateDialog = alertDialogBuilder.create();
			// Not cancelable, so the only way out is the button. It opens storeUrl and then
			// cancels the dialog.
			updateDialog.setCancelable(false);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig
							.storeUrl)));
					updateDialog.cancel();
				}
			});
			updateDialog.show();
		}
		likerButton = (Button) findViewById(R.id.liker);
		// The label changes only when musicFlag is "true"; otherwise the text from the layout
		// stays.
		if (AppConfig.musicFlag.equals("true")) {
			if (MusicSplashActivity.deviceModel.contains("Nexus"))
				likerButton.setText("Rate Us");
			else
				likerButton.setText("Tiny Music");
		}
		// The store page for this app opens for Nexus models or when musicFlag is not "true"; only
		// the remaining case opens MainMusicActivity. A missing store app is silently ignored.
		likerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (AppConfig.musicFlag.equals("true")) {
					if (MusicSplashActivity.deviceModel.contains("Nexus")) {
						try {
							MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.this.getApplication().getPackageName())));
						} catch (ActivityNotFoundException e) {
						}
					} else {
						FacebookAds.setupFacebookInterstitial(MainActivity.this.getApplicationContext());
						MainActivity.this.startActivity(new Intent(MainActivity.this, MainMusicActivity.class));
					}
				} else {
					try {
						MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.this.getApplication().getPackageName())));
					} catch (ActivityNotFoundException e) {
					}
				}
				// Runs after every branch, including when no activity could be started.
				MainActivity.currentActivity.overridePendingTransition(R.anim.right_in_musi, R.anim.left_out_musi);
			}
		});
		this.mytButton = (Button) findViewById(R.id.myt);
		if (AppConfig.mytFlag.equals("true")) {
			if (MusicSplashActivity.deviceModel.contains("Nexus"))
				mytButton.setText("More Apps");
			else
				mytButton.setText("MYT Music");
		}
		// Same pattern as likerButton but keyed on mytFlag: the developer page for Nexus or flag
		// off, otherwise the interstitial if it is loaded, and MainFormMusicActivity directly when
		// it is not or after the ad closes.
		mytButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (AppConfig.mytFlag.equals("true")) {
					if (MusicSplashActivity.deviceModel.contains("Nexus")) {
						try {
							MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConfig.developerAccount)));
						} catch (ActivityNotFoundException e) {
						}
					} else {
						if (MainActivity.this.interstitialAd.isLoaded()) {
							MainActivity.this.interstitialAd.show();
						} else {
							MainActivity.this.startActivity(new Intent(MainActivity.this, MainFormMusicActivity.class));
						}
					}
				} else {
					try {
						MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConfig.developerAccount)));
					} catch (ActivityNotFoundException e) {
					}
				}
				MainActivity.currentActivity.overridePendingTransition(R.anim.right_in_musi, R.anim.left_out_musi);
			}
		});
		// Created here but only loaded on a back press, so its ad shows up in the exit dialog
		// rather than on the home screen.
		nativeAd = new NativeAd(this, AppConfig.facebookNativeId);
		this.exitDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		this.exitDialogView = getLayoutInflater().inflate(R.layout.exit_dialog_musi, null);
		this.exitDialogBuilder.setView(this.exitDialogView);
		// Labels and roles are crossed: "NO" is the positive button and only closes the dialog,
		// while "YES" is the negative button and finishes the activity.
		this.exitDialogBuilder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FacebookAds.setupFacebookInterstitial(MainActivity.this.getApplicationContext());
				dialog.cancel();
			}
		});
		this.exitDialogBuilder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
			}
		});
		this.exitDialog = this.exitDialogBuilder.create();
		this.nativeAd.setAdListener(new com.facebook.ads.AdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
			}

			public void onAdLoaded(Ad ad) {
				// Each load appends another view; the container is not emptied first.
				View adView = NativeAdView.render(MainActivity.this, MainActivity.this.nativeAd, NativeAdView.Type.HEIGHT_120);
				((LinearLayout) MainActivity.this.exitDialogView.findViewById(R.id.native_ad_fb)).addView(adView);
			}

			public void onAdClicked(Ad ad) {
			}

			public void onLoggingImpression(Ad ad) {
			}
		});
		this.interstitialAd = new InterstitialAd(this);
		this.interstitialAd.setAdUnitId(AppConfig.admobInterstitialId);
		adRequest = new AdRequest.Builder().build();
		// The first ad is requested before the listener is attached; the listener only reacts to
		// closing and to load failure.
		this.interstitialAd.loadAd(adRequest);
		this.interstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
				// Requesting the next ad before leaving keeps one ready for the next press of the
				// myt button.
				MainActivity.this.interstitialAd.loadAd(new AdRequest.Builder().build());
				MainActivity.this.startActivity(new Intent(MainActivity.this, MainFormMusicActivity.class));
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
	}

	/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
	private static boolean isOlder(String installed, String required) {
		// Example: "1.10" against "1.9" gives 1 = 1, then 10 > 9, so the result is false where a
		// plain string compare would say older. A part that is not a plain integer, such as "0b",
		// makes parseInt throw NumberFormatException.
		String[] have = installed.split("\\."), need = required.split("\\.");
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int a = i < have.length ? Integer.parseInt(have[i]) : 0;
			int b = i < need.length ? Integer.parseInt(need[i]) : 0;
			if (a != b)
				return a < b;
		}
		// Equal in every part, as with "1.0" against "1", means not older.
		return false;
	}

	public void loadNativeAd(final Activity activity) {
		// Builds its own NativeAd for the main screen's native_ad_container at HEIGHT_300; the
		// container becomes visible only once an ad arrives.
		final LinearLayout adContainer = (LinearLayout) activity.findViewById(R.id.native_ad_container);
		final NativeAd facebookNative = new NativeAd(activity, AppConfig.facebookNativeId);

		facebookNative.setAdListener(new com.facebook.ads.AdListener() {
			@Override
			public void onAdLoaded(Ad ad) {
				// Checks that the callback belongs to this ad; removeAllViews then keeps the
				// container at a single ad view.
				if (ad == facebookNative) {
					adContainer.setVisibility(View.VISIBLE);
					View adView = NativeAdView.render(activity, facebookNative, NativeAdView.Type.HEIGHT_300);
					adContainer.removeAllViews();
					adContainer.addView(adView);
				}
			}

			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		facebookNative.loadAd();
	}

	@Override
	protected void onStop() {
		// Undoes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Anchors the popup to the tapped view and sends item clicks to onMenuItemClick.
	 */
	public void showPopup(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		popupMenu.setOnMenuItemClickListener(this);
		menuInflater.inflate(R.menu.main, popupMenu.getMenu());
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Every path returns false; the default label comes first but only matches ids not listed
		// below. The invite case wraps its chooser in a try and drops any exception.
		switch (item.getItemId()) {
			default:
				return false;
			case R.id.action_rate:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				break;
			case R.id.action_moreby:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConfig.developerAccount)));
				break;
			case R.id.action_invite:
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Download All");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Download All in One Music Download app from - https://play.google.com/store/apps/details?id=" + getPackageName());
					startActivity(Intent.createChooser(shareIntent, "Share Application"));
				} catch (Exception e) {
				}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Once rated, back shows the exit dialog; the native ad is loaded only when none is loaded
		// yet, so a repeat press reuses it.
		if (this.appSettings.isRated()) {
			if (!this.nativeAd.isAdLoaded()) {
				this.nativeAd.loadAd();
			}
			this.exitDialog.show();
			return;
		}
		// Not yet rated: both rate dialog buttons close this activity, and the positive one also
		// opens the store and records the rating in appSettings, which the isRated check above
		// reads.
		RateDialogFactory.create(this, new RateDialogListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				MainActivity.this.appSettings.setRated(true);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));
				MainActivity.this.startActivity(intent);
				dialog.dismiss();
				MainActivity.this.finish();
			}

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		}).show();
	}
}
