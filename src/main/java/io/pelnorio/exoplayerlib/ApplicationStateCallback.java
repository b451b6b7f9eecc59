/*
 * Lifecycle events that ApplicationStateBridge hands on, one method per activity stage; @Keep
 * stops code shrinking from removing the names a host reaches through a proxy.
 */
package io.pelnorio.exoplayerlib;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;

/**
 * Receives the lifecycle events that ApplicationStateBridge forwards. The host implements it (Unity
 * with a proxy).
 */
@Keep
public interface ApplicationStateCallback {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
