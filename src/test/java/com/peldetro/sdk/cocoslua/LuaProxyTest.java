/*
 * Drives LuaProxy from JUnit under Robolectric with a Cocos2dx game activity, resetting the SDK's
 * static state before each test. Each Lua callback is read back as log lines of the form "call id:
 * value" and "release id", in order, after the main looper is drained, because answers are posted.
 * startGame initialises the SDK with callback 9, so most expected lists begin with that call's
 * success and release. Screens the SDK opens are found through the next started intent and built
 * from it.
 */
package com.peldetro.sdk.cocoslua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetro.sdk.DebugActivity;
import com.peldetro.sdk.OpenUpSDK;
import com.peldetro.sdk.PrivacyConsentActivity;
import com.peldetro.sdk.server.AdServer;
import com.peldetro.sdk.unity.OpenUpBaseProxy;
import com.peldetro.sdk.unity.UnitySendMessageListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Set;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each of LuaProxy's calls as the engine makes it; what the Lua side receives is read from the
 * bridge stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaProxyTest {
    /**
     * Static state outlives a test in Robolectric's sandbox: each starts as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        for (Class<?> cls : new Class<?>[]{LuaProxy.class, OpenUpBaseProxy.class, OpenUpSDK.class,
                Cocos2dxActivity.class, AdServer.class}) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Listener-typed statics are kept as they are. Sets are emptied even when final,
                // and other non-final statics go to false, 0 or null. The Boolean focus therefore
                // returns to null, and the default applies again.
                if (!Modifier.isStatic(modifiers) || field.getType() == UnitySendMessageListener.class) {
                    continue;
                }
                field.setAccessible(true);
                if (field.get(null) instanceof Set) {
                    ((Set<?>) field.get(null)).clear();
                } else if (!Modifier.isFinal(modifiers)) {
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? false : type == int.class ? (Object) 0 : null);
                }
            }
        }
    }

    private static List<String> lua() {
        // Draining first runs every posted callback. The log keeps earlier entries, so each call
        // returns everything since the test began, not just new lines.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            received.add(item.msg);
        }
        return received;
    }

    private static ActivityController<Cocos2dxActivity> startGame() {
        ActivityController<Cocos2dxActivity> game = Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        LuaProxy.initSDK("GameScene", 9);
        return game;
    }

    private static View nextScreen(Class<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next recorded start request and checks that it names the expected screen, then
        // builds that screen from the same intent so its extras arrive.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String debugScreen(boolean interstitial) {
        if (interstitial) {
            LuaProxy.showInterstitialDebugActivityForLua();
        } else {
            LuaProxy.showRewardDebugActivity();
        }
        return ((TextView) nextScreen(DebugActivity.class)).getText().toString();
    }

    @Test
    public void invokeDelegateKeepsTheFirstIdAndSwapsInANewOne() {
        LuaProxy.setInvokeDelegate(1);
        startGame();
        // Setting the same id again releases nothing: the expected list has a single release 1,
        // and it comes only when 2 replaces 1.
        LuaProxy.setInvokeDelegate(1);
        LuaProxy.showInterstitialForLua("p");
        lua();
        // A new id releases the previous one, but the current delegate is not released after each
        // message, so 1 serves until 2 replaces it.
        LuaProxy.setInvokeDelegate(2);
        LuaProxy.showInterstitialForLua("p");
        String failed = "callname:onInterstitialShowFailed,cpadsid:p,message:interstitial not loaded";
        assertEquals(List.of("call 9: success", "release 9", "call 1: " + failed, "release 1", "call 2: " + failed),
                lua());
    }

    @Test
    public void initSdkAnswersEveryCallAndBindsOnce() {
        // With no game activity yet, init answers fail; the single bind log line shows that a
        // second successful init does not bind again.
        LuaProxy.initSDK("GameScene", 1);
        startGame();
        LuaProxy.initSDK("GameScene", 2);
        assertEquals(List.of("call 1: fail", "release 1", "call 9: success", "release 9", "call 2: success",
                "release 2"), lua());
        assertEquals(1, ShadowLog.getLogsForTag("OpenUpBaseProxy ===>").size());
    }

    @Test
    public void initSdkFindsAnActivityOnScreenWithoutTheEngine() {
        Robolectric.buildActivity(Activity.class).setup();
        LuaProxy.initSDK("GameScene", 1);
        assertEquals(List.of("call 1: success", "release 1"), lua());
    }

    @Test
    public void interstitialMessagesReachTheDelegateAndTheReportServer() {
        startGame();
        // With no delegate set, the message reaches neither Lua nor the report log.
        LuaProxy.showInterstitialForLua("p");
        assertEquals(List.of("call 9: success", "release 9"), lua());
        assertTrue(ShadowLog.getLogsForTag("ReportServer").isEmpty());

        LuaProxy.setInvokeDelegate(1);
        // The failed show loaded nothing, so this query answers false and starts a load. The show
        // of p then succeeds, and q, never loaded, fails.
        LuaProxy.isInterstitialReadyForLua("p", 2);
        LuaProxy.showInterstitialForLua("p");
        LuaProxy.showInterstitialForLua("q");
        assertEquals(List.of("call 9: success", "release 9", "call 2: false", "release 2",
                "call 1: callname:onInterstitialShown,cpadsid:p,message:",
                "call 1: callname:onInterstitialClosed,cpadsid:p,message:",
                "call 1: callname:onInterstitialShowFailed,cpadsid:q,message:interstitial not loaded"), lua());
        // A report line carries the same text as the Lua message after a fixed prefix.
        assertEquals("CocosJs Send Message :callname:onInterstitialShown,cpadsid:p,message:",
                ShadowLog.getLogsForTag("ReportServer").get(0).msg);
    }

    @Test
    public void interstitialReadinessAnswersTheNewestCaller() {
        startGame();
        LuaProxy.isInterstitialReadyForLua("p", 1);
        lua();
        // Query 3 arrives before the looper runs, so 2 is released unanswered, and 3 answers true
        // from the load that query 1 started.
        LuaProxy.isInterstitialReadyForLua("p", 2);
        LuaProxy.isInterstitialReadyForLua("p", 3);
        assertEquals(List.of("call 9: success", "release 9", "call 1: false", "release 1", "release 2",
                "call 3: true", "release 3"), lua());
    }

    @Test
    public void debugScreensShowTheSdkSettings() {
        startGame();
        LuaProxy.setCustomerIdForLua("customer-7");
        LuaProxy.initAbtConfigJsonForLua("{\"ad\":1}", true, 1, "key-a", "group-a", 3, "");
        // The unparsable config is ignored, so key-a, group-a and version 3 remain on screen.
        LuaProxy.initAbtConfigJsonForLua("not json", true, 1, "key-b", "group-b", 4, "");
        LuaProxy.isInterstitialReadyForLua("p", 1);
        String screen = debugScreen(true);
        assertTrue(screen, screen.startsWith("Interstitial debug\nengine type: 23\nfocus: true\n"
                + "customer id: customer-7\nabt key: key-a\nabt group: group-a\nabt version: 3\np: ready"));
        screen = debugScreen(false);
        // The reward screen lists no placements even though p was queried.
        assertTrue(screen, screen.startsWith("Reward video debug\n") && !screen.contains("\np: "));
    }

    @Test
    public void onlyTheGamesPauseTakesTheFocus() {
        ActivityController<Cocos2dxActivity> game = startGame();
        // An unrelated activity is resumed and paused before the first screen, and focus still
        // reads true; only game.pause() turns it false.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertTrue(debugScreen(false).contains("focus: true"));
        game.pause();
        assertTrue(debugScreen(false).contains("focus: false"));
    }

    @Test
    public void privacyStatusIsStoredAsLuaCodes() {
        startGame();
        // Pairs of stored code and code read back: 1 and 2 come back unchanged, while 7, outside
        // the known codes, reads back as 0.
        for (int[] codes : new int[][]{{1, 1}, {2, 2}, {7, 0}}) {
            LuaProxy.updateAccessPrivacyInfoStatus(codes[0]);
            assertEquals(codes[1], LuaProxy.getAccessPrivacyInfoStatus());
        }
    }

    @Test
    public void privacyNotifyAnswersAtOnceOrAsksTheUser() {
        // Before the game exists, the callback gets 0 at once; after init, a stored 2 is answered
        // with 2 without opening a screen.
        LuaProxy.notifyAccessPrivacyInfoStatus(1);
        startGame();
        LuaProxy.updateAccessPrivacyInfoStatus(2);
        LuaProxy.notifyAccessPrivacyInfoStatus(2);
        LuaProxy.updateAccessPrivacyInfoStatus(0);
        LuaProxy.notifyAccessPrivacyInfoStatus(3);
        ((ViewGroup) nextScreen(PrivacyConsentActivity.class)).getChildAt(1).performClick();
        assertEquals(List.of("call 1: 0", "release 1", "call 9: success", "release 9", "call 2: 2", "release 2",
                "call 3: 1", "release 3"), lua());
        assertEquals(1, LuaProxy.getAccessPrivacyInfoStatus());
    }

    @Test
    public void europeanUnionUserFollowsTheDevicesCountry() {
        startGame();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // An empty SIM country falls through to the network's fr, an EU code; a SIM country of us
        // then takes precedence.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("fr");
        LuaProxy.isEuropeanUnionUser(1);
        shadowOf(telephony).setSimCountryIso("us");
        LuaProxy.isEuropeanUnionUser(2);
        assertEquals(List.of("call 9: success", "release 9", "call 1: true", "release 1", "call 2: false",
                "release 2"), lua());
    }
}
