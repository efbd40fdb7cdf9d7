// Stand-in for the MobPush push service (a cloud service that can't be had here): the registration
// id is null until the privacy policy has been granted through MobSDK, then one id made once per
// install (per process here) is answered.
package com.mob.pushsdk;

import com.mob.MobSDK;

import java.util.UUID;

public final class MobPush {
    private static String registrationId;

    public static synchronized void getRegistrationId(MobPushCallback<String> callback) {
        if (registrationId == null && MobSDK.isPolicyGranted()) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onCallback(registrationId);
    }
}
