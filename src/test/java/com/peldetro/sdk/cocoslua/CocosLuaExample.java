package com.peldetro.sdk.cocoslua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the Cocos2d-x host's part, a game's activity and its Lua script, and prints the
 * log, where the lines tagged Cocos2dxLuaJavaBridge are what the Lua side receives.
 * Run it with: mvn test -Dtest=CocosLuaExample
 */
@RunWith(RobolectricTestRunner.class)
public class CocosLuaExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        LuaProxy.setInvokeDelegate(1);
        LuaProxy.initSDK("GameScene", 2);
        LuaProxy.isInterstitialReadyForLua("main_interstitial", 3);
        shadowOf(Looper.getMainLooper()).idle();
        LuaProxy.isInterstitialReadyForLua("main_interstitial", 4);
        shadowOf(Looper.getMainLooper()).idle();
        LuaProxy.showInterstitialForLua("main_interstitial");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
