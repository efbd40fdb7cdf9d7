// Stand-in for the push SDK's callback type (see MobPush).
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T data);
}
