/*
 * Checks that ApplicationStateBridge, built around one activity, passes the lifecycle events of
 * that activity and of any activity started later to an ApplicationStateCallback, and that it
 * passes nothing once the bridge is destroyed. The dynamic proxy records each callback as its
 * method name followed by "first" or "second", which tells the two activities apart.
 */
package io.pelnorio.exoplayerlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateBridgeTest {
    @Test
    public void forwardsTheEventsOfEveryActivityUntilDestroy() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        List<String> events = new ArrayList<>();
        // Unity implements the callback with a proxy, as here.
        ApplicationStateCallback callback = (ApplicationStateCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ApplicationStateCallback.class},
                (proxy, method, args) -> {
                    // Each lifecycle callback gets the activity as its first argument, and the
                    // test tells the two activities apart by comparing references.
                    events.add(method.getName() + (args[0] == first.get() ? " first" : " second"));
                    return null;
                });
        ApplicationStateBridge bridge = new ApplicationStateBridge(first.get(), callback);

        // The first activity's onActivityCreated is not in the expected list, because create() ran
        // before the bridge existed.
        first.start().resume();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
        // The second activity is created while the first one is still alive. The list below shows
        // that it is reported as well, and not just the activity the bridge was built with.
        first.pause().saveInstanceState(new Bundle()).stop().destroy();

        assertEquals(Arrays.asList(
                "onActivityStarted first", "onActivityResumed first",
                "onActivityCreated second", "onActivityStarted second", "onActivityResumed second",
                "onActivityPaused first", "onActivitySaveInstanceState first", "onActivityStopped first",
                "onActivityDestroyed first"), events);

        bridge.destroy();
        second.pause().stop().destroy();
        // After bridge.destroy() the second activity's pause, stop and destroy add nothing, so the
        // count stays at the nine events above.
        assertEquals(9, events.size());
    }
}
