/*
 * Wraps the IronSource SDK for one banner and one shared interstitial. init starts the SDK, shows
 * an interstitial as soon as it loads, and then moves the calling activity on to the next screen.
 * showNext later shows the preloaded interstitial behind a three-second loading dialog and reports
 * back through AdClose. Each show path removes the previous interstitial listener and installs its
 * own, and loadIntersAd clears it again before preloading, so readiness is checked by polling
 * isInterstitialReady rather than through load callbacks. The banner is kept in a static field
 * between calls.
 */
package com.melnerix.addon;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class AdsManager {
    public static int adsIntervalNext = 1;
    public static int adsCounterNext;
    /**
     * The current banner, replaced on each bannerAd call.
     */
    public static IronSourceBannerLayout banner;

    /**
     * Callback for showNext. It is called once the interstitial closes, fails, or was not ready,
     * so the caller can carry on with navigation.
     */
    public interface AdClose {
        void ClosedAd();
    }

    /**
     * Whether or not a banner is held, this destroys the held banner, creates a new SMART-size
     * banner for this activity, adds it to the adView container and loads it. The activity's
     * layout must contain a RelativeLayout with id adView.
     */
    public static void bannerAd(Activity activity) {
        if (banner != null) {
            IronSource.destroyBanner(banner);
            RelativeLayout adContainer = activity.findViewById(R.id.adView);
            banner = IronSource.createBanner(activity, ISBannerSize.SMART);
            adContainer.addView(banner);
            IronSource.loadBanner(banner);
        } else {
            IronSource.destroyBanner(banner);
            RelativeLayout adContainer = activity.findViewById(R.id.adView);
            banner = IronSource.createBanner(activity, ISBannerSize.SMART);
            adContainer.addView(banner);
            IronSource.loadBanner(banner);
        }
    }

    /**
     * Loads an interstitial and shows it as soon as it is ready. When it closes or fails to load or
     * show, the activity moves on to the given intent and finishes. Until one of those callbacks
     * runs, the current activity stays on screen.
     */
    public static void init(Activity activity, Intent intent) {
        IronSource.init(activity, activity.getResources().getString(R.string.appKey), new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Drops any listener left from an earlier show, so its callbacks, which hold
                // another activity, no longer fire.
                IronSource.removeInterstitialListener();
                IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
                    @Override
                    public void onAdReady(AdInfo adInfo) {
                        // Shows the ad as soon as the first load finishes, so this listener stays
                        // in place through the close or the failure.
                        if (IronSource.isInterstitialReady()) {
                            IronSource.showInterstitial();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(IronSourceError ironSourceError) {
                        activity.startActivity(intent);
                        activity.finish();
                        // Starts the next preload, which also removes this listener, so later
                        // showNext calls can find an ad ready.
                        loadIntersAd();
                    }

                    @Override
                    public void onAdOpened(AdInfo adInfo) {
                    }

                    @Override
                    public void onAdShowSucceeded(AdInfo adInfo) {
                    }

                    @Override
                    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                        activity.startActivity(intent);
                        activity.finish();
                        loadIntersAd();
                    }

                    @Override
                    public void onAdClicked(AdInfo adInfo) {
                    }

                    @Override
                    public void onAdClosed(AdInfo adInfo) {
                        activity.startActivity(intent);
                        activity.finish();
                        loadIntersAd();
                    }
                });
                IronSource.loadInterstitial();
            }
        });
    }

    public static void showNext(Activity activity, final AdClose adClosedListener) {
        // The dialog stays up for the whole 3000 ms wait, which gives a load started by
        // loadIntersAd time to finish before readiness is checked.
        Loading.show(activity, "Ad Loading...");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Loading.dismiss();
                if (IronSource.isInterstitialReady()) {
                    // Replaces whatever listener is set, so only this caller's adClosedListener
                    // receives the close or the failure.
                    IronSource.removeInterstitialListener();
                    IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
                        @Override
                        public void onAdReady(AdInfo adInfo) {
                        }

                        @Override
                        public void onAdLoadFailed(IronSourceError ironSourceError) {
                            adClosedListener.ClosedAd();
                            loadIntersAd();
                        }

                        @Override
                        public void onAdOpened(AdInfo adInfo) {
                        }

                        @Override
                        public void onAdShowSucceeded(AdInfo adInfo) {
                        }

                        @Override
                        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                            adClosedListener.ClosedAd();
                            loadIntersAd();
                        }

                        @Override
                        public void onAdClicked(AdInfo adInfo) {
                        }

                        @Override
                        public void onAdClosed(AdInfo adInfo) {
                            adClosedListener.ClosedAd();
                            loadIntersAd();
                        }
                    });
                    IronSource.showInterstitial();
                } else {
                    // No ad is ready after the wait, so this continues at once and starts another
                    // load for the next call.
                    adClosedListener.ClosedAd();
                    loadIntersAd();
                }
            }
        }, 3000);
    }

    /**
     * Removes the listener before loading, so the result of this load reaches no callback and is
     * seen only through isInterstitialReady.
     */
    public static void loadIntersAd() {
        IronSource.removeInterstitialListener();
        IronSource.loadInterstitial();
    }
}
