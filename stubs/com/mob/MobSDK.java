// Stand-in for the MobSDK core of the push service (a cloud service that can't be had here): it only
// records the privacy-policy grant that MobPush waits for before it hands out a registration id.
package com.mob;

public final class MobSDK {
    private static volatile boolean policyGranted;

    public interface OperationCallback<T> {
        void onComplete(T data);
    }

    public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
        policyGranted = granted;
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    public static boolean isPolicyGranted() {
        return policyGranted;
    }
}
