/*
 * Forwards each activity lifecycle event of the host application to an ApplicationStateCallback,
 * logging every event under the "Unity" tag first. The constructor registers this object with the
 * Application reached through the given activity, and destroy() unregisters it and drops both
 * references. Because registration is on the Application, events arrive for every activity in the
 * process, not only the one passed in.
 */
package io.pelnorio.exoplayerlib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

@Keep
public class ApplicationStateBridge implements Application.ActivityLifecycleCallbacks {
    Activity currentActivity;
    ApplicationStateCallback stateCallback;

    /**
     * The activity must be non-null; it is used only to reach its Application, and the callback
     * may be null, in which case events are just logged.
     */
    public ApplicationStateBridge(Activity currentActivity, ApplicationStateCallback callback) {
        Log.i("Unity", "[ApplicationStateBridge] registering App state change callback");
        this.currentActivity = currentActivity;
        this.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
        this.stateCallback = callback;
    }

    /**
     * Call once per instance: a second call dereferences the already nulled activity and throws
     * NullPointerException. The callback is cleared before unregistering so that any event still
     * delivered meanwhile is logged but not forwarded.
     */
    public void destroy() {
        Log.i("Unity", "[ApplicationStateBridge] unregistering App state change callback");

        stateCallback = null;
        currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        currentActivity = null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Log.i("Unity", "[ApplicationStateBridge] onActivityCreated");
        // The field is read once into a local so the null check and the call see the same
        // reference even if destroy() clears the field in between.
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Log.i("Unity", "[ApplicationStateBridge] onActivityStarted");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.i("Unity", "[ApplicationStateBridge] onActivityResumed");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.i("Unity", "[ApplicationStateBridge] onActivityPaused");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.i("Unity", "[ApplicationStateBridge] onActivityStopped");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Log.i("Unity", "[ApplicationStateBridge] onActivitySaveInstanceState");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Fires for any destroyed activity, including the one passed to the constructor, but does
        // not unregister; the owner must still call destroy().
        Log.i("Unity", "[ApplicationStateBridge] onActivityDestroyed");
        ApplicationStateCallback stateCallback = this.stateCallback;
        if (stateCallback != null) {
            stateCallback.onActivityDestroyed(activity);
        }
    }
}
