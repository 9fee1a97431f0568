package com.melnerix.addon;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launch screen: starts the ad SDK, which moves on to MainActivity and finishes this screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsManager.init(this, new Intent(this, MainActivity.class));
    }
}
