/*
 * Connects Cocos2d-x Lua scripts to the ad SDK through static entry points, with Lua callbacks
 * passed in as integer function handles. A caller first registers a long-lived message handler
 * with setInvokeDelegate and then calls initSDK, which resolves the host Activity, binds the SDK,
 * and routes every later SDK event through sendMessageDelegate to that handler. One-shot requests
 * such as interstitial readiness, privacy status and the EU check get their own handle. Each of
 * these handles is answered once and then released, on the GL thread when the host is a
 * Cocos2dxActivity. The shared static state is the resolved Activity, the init flag and the stored
 * callback handles.
 */
package com.peldetro.sdk.cocoslua;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.peldetro.common.tool.AccessPrivacyInfoManager;
import com.peldetro.common.tool.MainThreadRunner;
import com.peldetro.sdk.OpenUpSDK;
import com.peldetro.sdk.unity.OpenUpBaseProxy;
import com.peldetro.sdk.unity.UnitySendMessageListener;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Bridge between the SDK and Cocos2d-x Lua scripts.
 */
public class LuaProxy extends OpenUpBaseProxy {
    /**
     * Set only after a successful initSDK, and never reset in this class; later initSDK calls then
     * just answer "success".
     */
    private static boolean sdkInitialized;
    /**
     * Lua function handle that receives every forwarded SDK message; it stays 0 until
     * setInvokeDelegate first runs.
     */
    private static int invokeCallbackId;
    /**
     * Becomes true on the first setInvokeDelegate call and gates whether sendMessageDelegate
     * forwards anything.
     */
    private static boolean isLuaCallbackValid;
    /**
     * The first call stores the handle and marks it valid. A later call with a different handle
     * swaps it in and releases the old one, for example 3 then 8 stores 8 and releases 3.
     * Repeating the current handle does nothing.
     */
    public static void setInvokeDelegate(int callbackId) {
        unityLogi("OpenUpPolyProxy ===>", "setInvokeDelegate callback: " + callbackId);
        unityLogi("OpenUpPolyProxy ===>", "setInvokeDelegate hasInited: " + sdkInitialized);
        unityLogi("OpenUpPolyProxy ===>", "setInvokeDelegate isLuaCallbackValid: " + isLuaCallbackValid);
        // The old handle is captured in a final local so the deferred release frees it and not the
        // newly stored one.
        final int oldCallbackId = invokeCallbackId;
        if (oldCallbackId != callbackId && isLuaCallbackValid) {
            // release old callback
            invokeCallbackId = callbackId;
            Activity activity = getActivity();
            if (activity != null) {
                // Lua functions are released on the GL thread when the host is a Cocos2dxActivity;
                // otherwise the release runs on the calling thread.
                if (activity instanceof Cocos2dxActivity) {
                    ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(oldCallbackId);
                        }
                    });
                } else {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(oldCallbackId);
                }
            } else {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(oldCallbackId);
            }
        } else if (!isLuaCallbackValid) {
            invokeCallbackId = callbackId;
            isLuaCallbackValid = true;
        }
    }

    /**
     * The callback is answered once with "success" or "fail" and then released, so Lua must not
     * reuse that handle afterwards.
     */
    public static void initSDK(String gameObjectName, final int callback) {
        Activity activity = getActivity();
        // A repeat call only replies "success"; it skips binding when an Activity is already
        // known.
        if (sdkInitialized && null != activity) {
            unityLogi("OpenUpPolyProxy ===>", "initSDKByZone has be called, need not to be called again!");
            if (activity instanceof Cocos2dxActivity) {
                ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "success");
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "success");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        unityLogi("OpenUpPolyProxy ===>", "initSDK, sGameObjectName :" + gameObjectName + "，callback " + callback);
        // The Activity has to be resolved before binding, because the SDK is bound to that
        // instance.
        ensureActivity();
        Activity currentActivity = getActivity();
        if (null != currentActivity) {
            // From this point SDK events flow into sendMessageDelegate, which forwards them only
            // after setInvokeDelegate has made a handle valid.
            bindSDKWithPolyProxyCallback(currentActivity, gameObjectName, sendMessageDelegate);
            // Engine type 23 and default focus are set only on this successful path.
            setGameEngineType(23);
            setApplicationDefaultFoucus(true);
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "success");
            sdkInitialized = true;
        } else {
            // No Activity could be found by reflection or by getCurrentActivity, so Lua gets
            // "fail" and the init flag stays false.
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "fail");
        }
        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
    }

    protected static void initAbtConfigJsonForLua(final String abtConfigJson,
                                                  final boolean abtFlag,
                                                  final int abtType,
                                                  final String abtKey,
                                                  final String abtGroup,
                                                  final int abtVersion,
                                                  final String abtExtra) {
        // The A/B test config is applied on the main thread, so the call returns before it takes
        // effect.
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                unityLogi("OpenUpPolyProxy ===>", "call initAbtConfigJson()");
                initAbtConfigJson(abtConfigJson, abtFlag, abtType, abtKey, abtGroup, abtVersion, abtExtra);
            }
        });
    }

    /**
     * Does nothing when an Activity is already set. Otherwise it tries the static Cocos2dxActivity
     * fields, then getCurrentActivity. Lifecycle callbacks are registered only when one of these
     * finds an Activity.
     */
    private static void ensureActivity() {
        if (getActivity() != null) {
            return;
        }
        findCocosActivity();
        Activity activity = getActivity();
        if (activity == null) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                setActivity(currentActivity);
                activity = currentActivity;
            }
        }
        if (null != activity) {
            // ActivityLifecycleCallbacks needs API 14 or higher; on older versions no focus events
            // are reported.
            if (Build.VERSION.SDK_INT >= 14) {
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Only the resolved Activity reports focus: resume reports focus gained
                        // and pause reports it lost.
                        if (activity == getActivity()) {
                            onApplicationFocus(true);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (activity == getActivity()) {
                            onApplicationFocus(false);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }
        }
    }

    /**
     * Reads the static sContext field of Cocos2dxActivity by reflection. Any reflection failure is
     * printed and leaves the Activity unset.
     */
    private static void findCocosActivity() {
        // find cocos2dxActivity;
        try {
            unityLogi("OpenUpPolyProxy ===>", "try to load Cocos2dxActivity class");
            Class cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            if (null != cls) {
                unityLogi("OpenUpPolyProxy ===>", "try to get cocos2dxActivity's sContext field");
                Field fd = cls.getDeclaredField("sContext");
                fd.setAccessible(true);
                Object object = fd.get(null);
                if (object != null && object instanceof Cocos2dxActivity) {
                    unityLogi("OpenUpPolyProxy ===>", "find the currentActivity is org.cocos2dx.lib.Cocos2dxActivity");
                    setActivity((Cocos2dxActivity) object);
                } else {
                    // As a fallback, it takes the first declared field whose type is Activity or
                    // Cocos2dxActivity.
                    unityLogi("OpenUpPolyProxy ===>", "will find the currentActivity in all fields.");
                    Field[] fields = cls.getDeclaredFields();
                    if (null != fields) {
                        for (Field field : fields) {
                            String fieldType = field.getType().getName();
                            unityLogi("OpenUpPolyProxy ===>", fieldType);
                            if (fieldType.equals("android.app.Activity")
                                    || fieldType.equals("org.cocos2dx.lib.Cocos2dxActivity")) {
                                field.setAccessible(true);
                                // get(null) reads the field as static; a non-static field throws,
                                // and the outer catch absorbs it.
                                Object cocos2dxActivity = field.get(null);
                                if (cocos2dxActivity != null && cocos2dxActivity instanceof Cocos2dxActivity) {
                                    unityLogi("OpenUpPolyProxy ===>", "find the currentActivity");
                                    setActivity((Cocos2dxActivity) cocos2dxActivity);
                                }
                                unityLogi("OpenUpPolyProxy ===>", "has found the currentActivity");
                                // The scan stops at the first field of a matching type, even when
                                // its value was null or not a Cocos2dxActivity.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats each SDK event as one string, for example ("onReward", null, "ok") becomes
     * "callname:onReward,cpadsid:,message:ok". It then sends that string to the invoke handle.
     * Events are dropped silently until a handle is valid.
     */
    private static UnitySendMessageListener sendMessageDelegate = new UnitySendMessageListener() {
        @Override
        public void invokeUnitySendMessage(String callName, String cpAdsId, String message) {
            if (isLuaCallbackValid) {
                try {
                    String s = "callname:" + callName + ",cpadsid:" + (cpAdsId == null ? "" : cpAdsId) + ",message:" + message;
                    if (isReportOnlineEnable()) {
                        reportIvokePluginMethodSend("CocosJs Send Message :" + s);
                    }
                    sendMessageToLua(s);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Both debug screens open through a post to the main thread, so they may show after the Lua
     * call has returned.
     */
    protected static void showRewardDebugActivity() {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                unityLogi("OpenUpPolyProxy ===>", "call showVideoDebugActivity()");
                showVideoDebugActivity();
            }
        });
    }


    protected static void showInterstitialDebugActivityForLua() {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                unityLogi("OpenUpPolyProxy ===>", "call showInterstitialDebugActivity()");
                showInterstitialDebugActivity();
            }
        });
    }

    /**
     * Handle of the latest Lua caller waiting on the current interstitial readiness query; 0 means
     * none has been stored yet.
     */
    private static int interstitialCallbackId = 0;
    /**
     * True while a readiness query is in flight; it lets only one query run at a time.
     */
    private static boolean interstitialCallPending = false;
    /**
     * While a query is pending, a new caller takes over the answer instead of starting a second
     * query. For example, callback 5 starts a query and callback 7 arrives before the result: 5 is
     * released, and 7 receives "true" or "false".
     */
    protected static void isInterstitialReadyForLua(final String placement, final int callback) {
        if (interstitialCallPending) {
            // The earlier handle is released only if it was set (greater than 0) and differs from
            // the new one.
            if(interstitialCallbackId != callback && interstitialCallbackId>0){
                final int adCallbackId = interstitialCallbackId;
                interstitialCallbackId = callback ;
                Cocos2dxLuaJavaBridge.releaseLuaFunction(adCallbackId);
            }
            return;
        }

        interstitialCallPending = true;
        interstitialCallbackId = callback;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                unityLogi("OpenUpPolyProxy ===>", "call isInterstitialReadyForLua(" + interstitialCallbackId + ")");
                // The readiness check runs on the main thread. The result is then handed to Lua,
                // on the GL thread when possible.
                final boolean isInterstitialReady = isInterstitialReady(placement);
                try {
                    Activity activity = getActivity();
                    if(activity!=null && activity instanceof Cocos2dxActivity){
                        ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The handle is read when this runs, so a replacement made
                                    // while the query was pending receives the answer.
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(interstitialCallbackId, isInterstitialReady ? "true":"false");
                                    Cocos2dxLuaJavaBridge.releaseLuaFunction(interstitialCallbackId);
                                    // The flag is cleared only after a successful call and
                                    // release; if either throws, it stays set.
                                    interstitialCallPending = false;
                                    unityLogi("OpenUpPolyProxy ===>", "call isInterstitialReadyForLua release(" + interstitialCallbackId + ")");
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    }else{
                        // On this path the flag is cleared before Lua is called, so a failure in
                        // the call still lets a new query start.
                        interstitialCallPending = false;
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(interstitialCallbackId, isInterstitialReady ? "true":"false");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(interstitialCallbackId);
                    }
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
        });
    }
    /**
     * If no Activity can be resolved, the customer id is logged as not set and discarded.
     */
    public static void setCustomerIdForLua(String customerId) {
        ensureActivity();
        if (getActivity() == null) {
            unityLogi("OpenUpPolyProxy ===>", "Fail to Call setCustomerIdForLua, because of the activity object is not got.");
            return ;
        }
        OpenUpSDK.setCustomerId(customerId);

    }

    /**
     * The interstitial is shown asynchronously on the main thread, for the given placement.
     */
    protected static void showInterstitialForLua(final String placement) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                unityLogi("OpenUpPolyProxy ===>", "call showInterstitialForLua()");
                showInterstitial(placement);
            }
        });
    }


    /**
     * Maps 1 to accepted, 2 to the Defined status, and any other value to unknown.
     */
    protected static void updateAccessPrivacyInfoStatus(int accessPrivacyInfoStatus) {
        ensureActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi("OpenUpPolyProxy ===>", "Fail to Call updateAccessPrivacyInfoStatus, because of the activity object is not got.");
            return ;
        }
        if(accessPrivacyInfoStatus == 1) {
            OpenUpSDK.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        } else if(accessPrivacyInfoStatus == 2) {
            OpenUpSDK.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
        } else {
            OpenUpSDK.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown);
        }
    }

    /**
     * Reverses the mapping used by updateAccessPrivacyInfoStatus, returning 1 or 2. Unknown
     * status, or no Activity, returns 0.
     */
    protected static int getAccessPrivacyInfoStatus() {
        ensureActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi("OpenUpPolyProxy ===>", "Fail to Call getAccessPrivacyInfoStatus, because of the activity object is not got.");
            return 0;
        }
        AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status = OpenUpSDK.getAccessPrivacyInfoStatus(activity);
        if(status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted) {
            return 1;
        } else if(status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            return 2;
        }
        return 0;
    }

    /**
     * The call and the release share one try block, so if the Lua call throws the handle is not
     * released.
     */
    private static void callLuaAndRelease(int callbackId, String message, boolean release) {
        try {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, message);
            if(release) {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Lua receives "1" or "2" from the SDK callback, or "0" at once when there is no Activity. The
     * handle is released in every case.
     */
    protected static void notifyAccessPrivacyInfoStatus(final int callbackId) {
        ensureActivity();
        Activity activity = getActivity();
        if (activity == null) {
            Log.i("OpenUpPolyProxy ===>", "Fail to Call notifyAccessPrivacyInfoStatus, because of the activity object is not got.");
            callLuaAndRelease(callbackId, "0", true);
            return;
        }
        OpenUpSDK.notifyAccessPrivacyInfoStatus(activity.getApplicationContext(),
                new OpenUpSDK.OpenUpAccessPrivacyInfoStatusCallBack() {
                    @Override
                    public void onAccessPrivacyInfoAccepted() {
                        callLuaAndRelease(callbackId, "1", true);
                    }

                    @Override
                    public void onAccessPrivacyInfoDefined() {
                        callLuaAndRelease(callbackId, "2", true);
                    }
                });
    }

    /**
     * Lua receives "true" or "false", built by string concatenation. Without an Activity it
     * returns early and the callback is never called.
     */
    protected static void isEuropeanUnionUser(final int callbackId) {
        ensureActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi("OpenUpPolyProxy ===>", "Fail to Call isEuropeanUnionUser, because of the activity object is not got.");
            return;
        }
        OpenUpSDK.isEuropeanUnionUser(activity.getApplicationContext(), new OpenUpSDK.OpenUpEuropeanUnionUserCheckCallBack() {
            @Override
            public void isEuropeanUnionUser(final boolean isUser) {
                final Activity context = getActivity();
                if (context != null && context instanceof Cocos2dxActivity) {
                    ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callLuaAndRelease(callbackId, "" + isUser, true);
                                Log.i("===>", "isEuropeanUnionUser finish:" + isUser);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                } else {
                    try {
                        callLuaAndRelease(callbackId, "" + isUser, true);
                        Log.i("===>", "isEuropeanUnionUser finish:" + isUser);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Delivery goes to the current invokeCallbackId, read when the runnable executes, and the
     * handle is kept so it can receive more events.
     */
    private static void sendMessageToLua(final String message) {
        Activity activity = getActivity();
        if(activity != null && activity instanceof Cocos2dxActivity){
            ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(invokeCallbackId, message);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }else{
            try {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(invokeCallbackId, message);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

}
