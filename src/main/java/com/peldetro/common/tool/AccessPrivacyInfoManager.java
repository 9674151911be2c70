/*
 * Stores one privacy-consent status as the enum constant's name under the key "status" in a
 * private preferences file. getStatus returns the unknown constant until updateStatus has written
 * a value.
 */
package com.peldetro.common.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's answer on the use of their data in the app's SharedPreferences.
 */
public class AccessPrivacyInfoManager {
    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusUnkown,
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("access_privacy_info", Context.MODE_PRIVATE);
    }

    public static UPAccessPrivacyInfoStatusEnum getStatus(Context context) {
        return UPAccessPrivacyInfoStatusEnum.valueOf(preferences(context).getString("status",
                UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.name()));
    }

    public static void updateStatus(Context context, UPAccessPrivacyInfoStatusEnum status) {
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so a getStatus right after returns it.
        preferences(context).edit().putString("status", status.name()).apply();
    }
}
