/*
 * Keeps the SDK's process-wide state in static fields and routes engine calls to the ad server,
 * the consent store and the engine's message listener. init must come first: before it,
 * sendMessage drops every message and the debug screen does not open. Interstitial calls record
 * each placement they see, and the debug screen lists them. A successful show sends shown, then
 * closed, and then loads the placement again. When the stored consent status is unknown, the
 * consent screen asks the user, and the answer re-enters notifyAccessPrivacyInfoStatus with the
 * saved callback.
 */
package com.peldetro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peldetro.common.tool.AccessPrivacyInfoManager;
import com.peldetro.common.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.peldetro.sdk.server.AdServer;
import com.peldetro.sdk.unity.UnitySendMessageListener;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OpenUpSDK {
    public static final String CALL_INTERSTITIAL_SHOWN = "onInterstitialShown";
    public static final String CALL_INTERSTITIAL_CLOSED = "onInterstitialClosed";
    public static final String CALL_INTERSTITIAL_SHOW_FAILED = "onInterstitialShowFailed";
    /**
     * Upper-case two-letter codes; isEuropeanUnionUser upper-cases the device's code before the
     * lookup, so "fr" matches FR.
     */
    private static final List<String> EUROPEAN_UNION_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE");

    public interface OpenUpAccessPrivacyInfoStatusCallBack {
        void onAccessPrivacyInfoAccepted();

        void onAccessPrivacyInfoDefined();
    }

    public interface OpenUpEuropeanUnionUserCheckCallBack {
        void isEuropeanUnionUser(boolean isUser);
    }

    private static Activity activity;
    private static UnitySendMessageListener sendMessageListener;
    /**
     * Set only while the consent screen is waiting for an answer; a second unknown-status request
     * replaces the first callback.
     */
    private static OpenUpAccessPrivacyInfoStatusCallBack privacyCallBack;
    /**
     * Insertion-ordered, so the debug screen lists placements in the order first seen; being a
     * set, a repeated placement adds nothing.
     */
    static final Set<String> interstitialPlacements = new LinkedHashSet<>();
    static int gameEngineType;
    private static boolean defaultFocus;
    /**
     * Boxed, so null can mean that no focus change has been reported yet.
     */
    private static Boolean focus;
    static String customerId;
    private static JSONObject abtConfig;
    private static boolean abtFlag;
    private static int abtType;
    static String abtKey;
    static String abtGroup;
    static int abtVersion;
    private static String abtExtra;

    /**
     * Binds the SDK to the game's activity; every SDK message goes to the engine through the
     * listener.
     */
    public static void init(Activity gameActivity, UnitySendMessageListener listener) {
        activity = gameActivity;
        sendMessageListener = listener;
    }

    public static void setGameEngineType(int type) {
        gameEngineType = type;
    }

    public static void setApplicationDefaultFocus(boolean hasFocus) {
        defaultFocus = hasFocus;
    }

    public static void onApplicationFocus(boolean hasFocus) {
        focus = hasFocus;
    }

    /**
     * Whether the game has focus: the default until the first change.
     */
    static boolean hasApplicationFocus() {
        return focus != null ? focus : defaultFocus;
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void initAbtConfigJson(String json, boolean flag, int type, String key, String group, int version,
                                         String extra) {
        try {
            abtConfig = new JSONObject(json);
        } catch (Exception e) {
            Log.i("OpenUpSDK ===>", "the ABT config is not applied, its json does not parse: " + json);
            // A config that does not parse leaves every abt field unchanged, so the earlier key,
            // group and version stay in place.
            return;
        }
        abtFlag = flag;
        abtType = type;
        abtKey = key;
        abtGroup = group;
        abtVersion = version;
        abtExtra = extra;
    }

    public static void showDebugActivity(boolean interstitial) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, DebugActivity.class)
                    .putExtra(DebugActivity.EXTRA_INTERSTITIAL, interstitial));
        }
    }

    /**
     * When the placement's interstitial is not loaded, the ad server is asked to load it, so a
     * later query answers true.
     */
    public static boolean isInterstitialReady(String placement) {
        interstitialPlacements.add(placement);
        boolean ready = AdServer.isInterstitialLoaded(placement);
        // The result is the state read before any load starts here, so the first query for a new
        // placement returns false even when the load finishes at once.
        if (!ready && BuildConfig.ADS_AUTO_LOAD) {
            AdServer.loadInterstitial(placement);
        }
        return ready;
    }

    public static void showInterstitial(String placement) {
        interstitialPlacements.add(placement);
        // A false result means no loaded ad was there; the failure is sent and no reload is
        // started here.
        if (!AdServer.showInterstitial(placement)) {
            sendMessage(CALL_INTERSTITIAL_SHOW_FAILED, placement, "interstitial not loaded");
            return;
        }
        // Shown and closed go out back to back in this order, and the reload after a show lets the
        // next readiness query answer true.
        sendMessage(CALL_INTERSTITIAL_SHOWN, placement, "");
        sendMessage(CALL_INTERSTITIAL_CLOSED, placement, "");
        AdServer.loadInterstitial(placement);
    }

    private static void sendMessage(String callName, String cpAdsId, String message) {
        if (sendMessageListener != null) {
            sendMessageListener.invokeUnitySendMessage(callName, cpAdsId, message);
        }
    }

    public static void updateAccessPrivacyInfoStatus(Context context, UPAccessPrivacyInfoStatusEnum status) {
        AccessPrivacyInfoManager.updateStatus(context, status);
    }

    public static UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        return AccessPrivacyInfoManager.getStatus(context);
    }

    /**
     * A known status is answered at once; an unknown one is asked of the user on the consent
     * screen, which answers through onAccessPrivacyInfoAnswer.
     */
    public static void notifyAccessPrivacyInfoStatus(Context context, OpenUpAccessPrivacyInfoStatusCallBack callBack) {
        UPAccessPrivacyInfoStatusEnum status = getAccessPrivacyInfoStatus(context);
        if (status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted) {
            callBack.onAccessPrivacyInfoAccepted();
        } else if (status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            callBack.onAccessPrivacyInfoDefined();
        } else {
            // Saved before the screen starts so the answer can find it; FLAG_ACTIVITY_NEW_TASK
            // lets the start work even when the context is not an activity.
            privacyCallBack = callBack;
            context.startActivity(new Intent(context, PrivacyConsentActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The choice is stored first and the pending callback is cleared before notify is called
     * again. The re-entered notify then sees a known status and answers directly instead of
     * opening the screen again. With no pending callback, only the status is stored.
     */
    static void onAccessPrivacyInfoAnswer(Context context, boolean accepted) {
        updateAccessPrivacyInfoStatus(context, accepted ? UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted
                : UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
        OpenUpAccessPrivacyInfoStatusCallBack callBack = privacyCallBack;
        privacyCallBack = null;
        if (callBack != null) {
            notifyAccessPrivacyInfoStatus(context, callBack);
        }
    }

    /**
     * The device's country is the SIM's, else the network's, else the default locale's.
     */
    public static void isEuropeanUnionUser(Context context, OpenUpEuropeanUnionUserCheckCallBack callBack) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager skips both telephony lookups and leaves the locale as the only source.
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country) && telephonyManager != null) {
            country = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Example: an empty SIM country and network "fr" give FR, which is listed, so the answer
        // is true; a SIM country of "us" gives US, so false.
        callBack.isEuropeanUnionUser(EUROPEAN_UNION_COUNTRIES.contains(country.toUpperCase(Locale.US)));
    }
}
