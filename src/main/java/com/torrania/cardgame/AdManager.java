/*
 * Loads and shows full-screen interstitial ads. loadInterstitial keeps one ad in a shared static
 * slot, and its listener replaces that ad with a fresh load whenever the ad is closed or fails to
 * load. showInterstitial shows the stored ad if it is ready. Otherwise it builds a separate
 * one-off ad that shows itself as soon as it loads, and the static slot is left as it was. Every
 * request adds the device ID from the testDeviceID resource as a test device.
 */
package com.torrania.cardgame;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torrania.cardgameplayofflinefree.R;

public final class AdManager {

	public static InterstitialAd interstitialAd;

	public static void loadInterstitial(String paramString, final Context context) {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(paramString);
		AdRequest.Builder localBuilder = new AdRequest.Builder();
		String testDeviceID = context.getResources().getString(R.string.testDeviceID);
		localBuilder.addTestDevice(testDeviceID);
		interstitialAd.loadAd(localBuilder.build());
		interstitialAd.setAdListener(new AdListener() {
			public final void onAdClosed() {
				super.onAdClosed();
				String inter_ad = context.getResources().getString(R.string.inter_ad);
				// Reloads use the inter_ad resource rather than the paramString of the first call,
				// so every ad after the first close comes from that resource's unit.
				AdManager.loadInterstitial(inter_ad, context); }

			public final void onAdFailedToLoad(int paramint) {
				super.onAdFailedToLoad(paramint);
				String inter_ad = context.getResources().getString(R.string.inter_ad);
				// A failed load starts another load right away; nothing counts the attempts or
				// spaces them out.
				AdManager.loadInterstitial(inter_ad, context); }

			public final void onAdLoaded() {
				super.onAdLoaded();
			}});
	}

	public static void showInterstitial(final Context paramContext) {
		if (interstitialAd != null) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				// The one-off ad is reachable only through this local and its listener, and the
				// toast appears just before it shows.
				final InterstitialAd localInterstitialAd = new InterstitialAd(paramContext);
				String inter_ad = paramContext.getResources().getString(R.string.inter_ad);
				localInterstitialAd.setAdUnitId(inter_ad);
				AdRequest.Builder localBuilder = new AdRequest.Builder();
				String testDeviceID = paramContext.getResources().getString(R.string.testDeviceID);
				localBuilder.addTestDevice(testDeviceID);
				localInterstitialAd.loadAd(localBuilder.build());
				localInterstitialAd.setAdListener(new AdListener() {
					public void onAdLoaded() {
						Toast.makeText(paramContext, "Loading ads...", Toast.LENGTH_SHORT).show();
						super.onAdLoaded();
						localInterstitialAd.show();
					}
				});
			}
		} else {
			// No ad was ever loaded into the slot, so this takes the same one-off path as the
			// not-yet-loaded case.
			final InterstitialAd localInterstitialAd = new InterstitialAd(paramContext);
			String inter_ad = paramContext.getResources().getString(R.string.inter_ad);
			localInterstitialAd.setAdUnitId(inter_ad);
			AdRequest.Builder localBuilder = new AdRequest.Builder();
			String testDeviceID = paramContext.getResources().getString(R.string.testDeviceID);
			localBuilder.addTestDevice(testDeviceID);
			localInterstitialAd.loadAd(localBuilder.build());
			localInterstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					Toast.makeText(paramContext, "Loading ads...", Toast.LENGTH_SHORT).show();
					localInterstitialAd.show();
				}
			});
		}
	}
}
