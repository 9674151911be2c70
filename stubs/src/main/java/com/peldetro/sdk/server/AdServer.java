// Stand-in for the SDK's ad server and online report server, which are not rebuilt here. An
// interstitial loaded for a placement is kept until it has been shown once; no ad is drawn.
package com.peldetro.sdk.server;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdServer {
    private static final Set<String> loadedInterstitials = new HashSet<>();

    public static void loadInterstitial(String placement) {
        loadedInterstitials.add(placement);
    }

    public static boolean isInterstitialLoaded(String placement) {
        return loadedInterstitials.contains(placement);
    }

    /**
     * Returns whether a loaded interstitial was shown; it is used up by the showing.
     */
    public static boolean showInterstitial(String placement) {
        return loadedInterstitials.remove(placement);
    }

    public static void report(String message) {
        Log.i("ReportServer", message);
    }
}
