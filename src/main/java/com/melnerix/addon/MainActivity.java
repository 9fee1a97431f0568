/*
 * Start screen where the user picks the boy skin, the girl skin or none. Each choice stores
 * skinId, then AdsManager.showNext shows an interstitial after its loading wait, and its callback
 * opens ContentActivity with skinId in the SKIN extra. AdWaitingHandler is the same half-second
 * countdown as in ContentActivity and is cancelled in onStop.
 */
package com.melnerix.addon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {
    int countTimer = 0;
    int skinId = 0;
    /**
     * Extra key that ContentActivity.onCreate also reads.
     */
    public static final String SKIN = "skin";

    LinearLayout linearLayoutWrapper;
    ProgressBar progressBarLoading;
    private LinearLayout linearLayoutMain;

    private static final Runnable adWaitingRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final AdWaitingHandler adWaitingHandler = new AdWaitingHandler(this);

    public static class AdWaitingHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public AdWaitingHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {

                // Navigates on the 14th message, 6.5 s after the first, then resets the count.
                if (activity.countTimer > 12) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ContentActivity.class));
                    activity.countTimer = 0;

                } else {
                    activity.countTimer++;
                    sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initLayoutElements();
    }

    private void initLayoutElements() {
        linearLayoutMain = findViewById(R.id.body_activity);
        linearLayoutWrapper = findViewById(R.id.wrapper);
        progressBarLoading = findViewById(R.id.progress_bar_loading);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (linearLayoutWrapper.getVisibility() == View.GONE) {
            linearLayoutWrapper.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.GONE);
    }
    }

    @Override
    public void onStop() {
        adWaitingHandler.removeMessages(1);
        countTimer = 0;
        super.onStop();
    }

    /**
     * This activity stays on the back stack.
     */
    public void nextActivity(Intent intent) {
        intent.putExtra(SKIN, skinId);
        startActivity(intent);
    }

    private void showInterstitial() {

        AdsManager.showNext(this, new AdsManager.AdClose() {
            @Override
            public void ClosedAd() {
                Intent intent = new Intent(MainActivity.this, ContentActivity.class);
                nextActivity(intent);
            }
        });
    }

    /**
     * 1 selects the boy image in ContentActivity.setSkin.
     */
    public void goToNextActivityBoy(View view) {
        setActionSkin(1);
        showInterstitial();
    }

    /**
     * 2, like any non-zero value other than 1, selects the girl image.
     */
    public void goToNextActivityGirl(View view) {
        setActionSkin(2);
        showInterstitial();
    }

    /**
     * 0 makes ContentActivity skip saving a skin.
     */
    public void goToNextActivity(View view) {
        setActionSkin(0);
        showInterstitial();
    }

    private void setActionSkin(int skinId) {
        this.skinId = skinId;
    }

}
