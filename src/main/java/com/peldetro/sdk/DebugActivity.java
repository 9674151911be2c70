package com.peldetro.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.peldetro.sdk.server.AdServer;

/**
 * The SDK's debug screen for one ad kind: what the SDK knows, and each placement with whether it
 * is ready. This flavour loads no reward videos, so that list is empty.
 */
public class DebugActivity extends Activity {
    static final String EXTRA_INTERSTITIAL = "interstitial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean interstitial = getIntent().getBooleanExtra(EXTRA_INTERSTITIAL, false);
        StringBuilder text = new StringBuilder(interstitial ? "Interstitial debug" : "Reward video debug")
                .append("\nengine type: ").append(OpenUpSDK.gameEngineType)
                .append("\nfocus: ").append(OpenUpSDK.hasApplicationFocus())
                .append("\ncustomer id: ").append(OpenUpSDK.customerId)
                .append("\nabt key: ").append(OpenUpSDK.abtKey)
                .append("\nabt group: ").append(OpenUpSDK.abtGroup)
                .append("\nabt version: ").append(OpenUpSDK.abtVersion);
        if (interstitial) {
            for (String placement : OpenUpSDK.interstitialPlacements) {
                text.append('\n').append(placement).append(": ")
                        .append(AdServer.isInterstitialLoaded(placement) ? "ready" : "not ready");
            }
        }
        TextView textView = new TextView(this);
        textView.setText(text);
        setContentView(textView);
    }
}
