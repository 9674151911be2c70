package com.peldetro.sdk.unity;

/**
 * The one channel through which every SDK message goes to the game engine.
 */
public interface UnitySendMessageListener {
    void invokeUnitySendMessage(String callName, String cpAdsId, String message);
}
