/*
 * Exposes OpenUpSDK's calls as static methods for an engine-specific proxy, mostly passing
 * arguments straight through. It adds log output gated by a build flag, a report hook to the ad
 * server, and a reflective lookup of the app's running activity. Its own activity field is kept
 * apart from the one that bindSDKWithPolyProxyCallback hands to OpenUpSDK.init.
 */
package com.peldetro.sdk.unity;

import android.app.Activity;
import android.util.Log;

import com.peldetro.sdk.BuildConfig;
import com.peldetro.sdk.OpenUpSDK;
import com.peldetro.sdk.server.AdServer;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The static layer over OpenUpSDK that each game engine's proxy builds on.
 */
public class OpenUpBaseProxy {
    private static Activity activity;

    public static void unityLogi(String tag, String msg) {
        if (BuildConfig.ADS_RELEASE_LOG) {
            Log.i(tag, msg);
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity currentActivity) {
        activity = currentActivity;
    }

    /**
     * The app's activity that is not paused, read from android.app.ActivityThread by reflection,
     * or null.
     */
    public static Activity getCurrentActivity() {
        // Reads framework internals by reflection: if the class, method or a field is missing or
        // inaccessible, the Throwable is caught and printed, and null is returned.
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Object thread = cls.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = cls.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            // When more than one record is unpaused, the map's iteration order decides which one
            // is returned; the first found wins.
            for (Object record : ((Map<?, ?>) activitiesField.get(thread)).values()) {
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = record.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * gameObjectName appears only in the log line; the activity and listener go to OpenUpSDK.init
     * and replace any earlier binding.
     */
    public static void bindSDKWithPolyProxyCallback(Activity activity, String gameObjectName, UnitySendMessageListener listener) {
        unityLogi("OpenUpBaseProxy ===>", "bind SDK for " + gameObjectName);
        OpenUpSDK.init(activity, listener);
    }

    public static void setGameEngineType(int gameEngineType) {
        OpenUpSDK.setGameEngineType(gameEngineType);
    }

    public static void setApplicationDefaultFoucus(boolean hasFocus) {
        OpenUpSDK.setApplicationDefaultFocus(hasFocus);
    }

    public static void onApplicationFocus(boolean hasFocus) {
        OpenUpSDK.onApplicationFocus(hasFocus);
    }

    public static void initAbtConfigJson(String abtConfigJson, boolean abtFlag, int abtType, String abtKey,
                                         String abtGroup, int abtVersion, String abtExtra) {
        OpenUpSDK.initAbtConfigJson(abtConfigJson, abtFlag, abtType, abtKey, abtGroup, abtVersion, abtExtra);
    }

    public static boolean isReportOnlineEnable() {
        return BuildConfig.ADS_CLOG_OPEN;
    }

    /**
     * isReportOnlineEnable only reports the build flag; this method forwards to AdServer.report
     * whether or not that flag is set.
     */
    public static void reportIvokePluginMethodSend(String msg) {
        AdServer.report(msg);
    }

    /**
     * The video and interstitial debug screens differ only in the boolean passed; the video screen
     * lists no placements.
     */
    public static void showVideoDebugActivity() {
        OpenUpSDK.showDebugActivity(false);
    }

    public static void showInterstitialDebugActivity() {
        OpenUpSDK.showDebugActivity(true);
    }

    public static boolean isInterstitialReady(String placement) {
        return OpenUpSDK.isInterstitialReady(placement);
    }

    public static void showInterstitial(String placement) {
        OpenUpSDK.showInterstitial(placement);
    }
}
