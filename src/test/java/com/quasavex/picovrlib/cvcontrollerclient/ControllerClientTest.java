/*
 * Exercises ControllerClient under Robolectric against a CVControllerService binder whose answers
 * each test sets with set(method, [index,] value), whose calls it makes fail with fail, and which
 * logs every incoming call in received. The @Before resets the client's static state and binds
 * through a shadow-registered intent, so every test starts bound with one BINDED broadcast already
 * sent. Key tests read the 67-int Unity frame: five ints per key for 9 service and 4 CV2 keys,
 * then the swipe at 65 and the touch area at 66. Two such frames back to back cover both
 * controllers. Shared-memory tests map a temp file as the buffer.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.quasavex.hummingbirdsvc.Utils.SwipeDataHelper;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each test method gets a fresh instance, so service and bindStates start empty, while
 * ControllerClient's static fields do not.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerClientTest {
    /**
     * Backs the shared-memory files, which are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Passed as the bound binder, so the client's msCVService is this very object.
     */
    private final CVControllerService.ControllerBinder service = new CVControllerService.ControllerBinder();
    private final List<Boolean> bindStates = new ArrayList<>();

    @Before
    public void bindToTheStandIn() {
        // ControllerClient's state is static and outlives a test: start each one afresh.
        ControllerClient.msIsBinded = false;
        ControllerClient.msCVService = null;
        ControllerClient.shareMemBuffer = null;
        ControllerClient.useSharmem = false;
        ControllerClient.gameObjectName = "";
        ControllerClient.bindCallback = null;
        // Two controllers by 13 keys (9 service plus 4 CV2), matching the 65 key slots of a frame;
        // fresh arrays drop any key still held at the end of the last test.
        ReflectionHelpers.setStaticField(ControllerClient.class, "lastKeyStates", new int[2][13]);
        ReflectionHelpers.setStaticField(ControllerClient.class, "pressTimes", new long[2][13]);
        // The array itself is kept and its slots replaced: slots 0 and 1 get kind 1 (rocker), the
        // rest kind 0 (touchpad).
        SwipeDataHelper[] helpers = ReflectionHelpers.getStaticField(ControllerClient.class, "swipeHelpers");
        for (int i = 0; i < helpers.length; i++) {
            helpers[i] = new SwipeDataHelper(i < 2 ? 1 : 0);
        }

        // The intent must equal the one the client binds with, or Robolectric would hand it no
        // binder.
        Intent intent = new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE)
                .setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME),
                service);
        ControllerClient.registerBindCallback(bindStates::add);
        ControllerClient.setGameObjectCallback("ControllerManager");
        ControllerClient.bindControllerService(context);
        // Runs the queued onServiceConnected, which fills the client and sends the first callback,
        // Unity message and broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Actions of every broadcast the app has sent, in order.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Messages logged under the tag Unity, where the asserted UnitySendMessage text shows up.
     */
    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** One Unity frame with the given 9 service keys and 4 CV2 keys of the left controller. */
    private int[] frame(int[] keys, int... cv2Keys) {
        service.set("getControllerKeyEvent", 0, keys);
        // Four zeros when no CV2 keys are given, so CV2 keys from an earlier frame are released
        // rather than kept.
        service.set("getCV2ControllerKeyEvent", 0, cv2Keys.length == 0 ? new int[4] : cv2Keys);
        return ControllerClient.getControllerKeyEventUnityExt(0);
    }

    private int[] keyDown(int key) {
        // Nine service values with only the given index at 1, e.g. keyDown(3) is {0, 0, 0, 1, 0,
        // 0, 0, 0, 0}.
        int[] keys = new int[9];
        keys[key] = 1;
        return keys;
    }

    private int[] touch(int x, int y) {
        // x and y with a 1 at index 4 mark a touching finger; touch(0, 0) is the lifted sample.
        return frame(new int[]{x, y, 0, 0, 1, 0, 0, 0, 0});
    }

    @Test
    public void bindingFillsTheClientAndTellsTheCallbackUnityAndReceivers() {
        assertTrue(ControllerClient.msIsBinded);
        assertEquals(service, ControllerClient.msCVService);
        // No shared memory file exists here, so the mapping stays null and shared memory stays
        // off.
        assertNull(ControllerClient.shareMemBuffer);
        assertFalse(ControllerClient.useSharmem);
        assertEquals(Collections.singletonList(true), bindStates);
        assertTrue(unityMessages().contains("UnitySendMessage(ControllerManager, BindCallBack, true)"));
        assertEquals(Collections.singletonList(ControllerClient.ACION_CONTROLLER_SERVICE_BINDED), broadcasts());

        ControllerClient.unbindControllerService(context);
        assertFalse(ControllerClient.msIsBinded);
        // The second unbind is ignored: the count of unbound connections stays at 1.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        ControllerClient.unbindControllerService(context);
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void aLostServiceIsToldToTheCallbackUnityAndReceivers() {
        // The one connection bound in @Before; calling it by hand plays out a lost service.
        ServiceConnection connection = shadowOf(context).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME));

        assertFalse(ControllerClient.msIsBinded);
        assertEquals(Arrays.asList(true, false), bindStates);
        assertTrue(unityMessages().contains("UnitySendMessage(ControllerManager, BindCallBack, false)"));
        assertEquals(Arrays.asList(ControllerClient.ACION_CONTROLLER_SERVICE_BINDED, ControllerClient.ACION_CONTROLLER_SERVICE_UNBINDED), broadcasts());
    }

    @Test
    public void connectingReadsTheTypeAndSharedMemorySupport() throws Exception {
        ServiceConnection connection = shadowOf(context).getBoundServiceConnections().get(0);
        service.set("getType", 4);
        service.set("supportSharmem", true);
        connection.onServiceConnected(null, service);
        // getType was asked during onServiceConnected and kept in controllerType.
        assertEquals(4, ControllerClient.controllerType);
        // No /sdcard/CtrlShareMem here, so nothing is mapped and the service's support is not enough.
        assertFalse(ControllerClient.useSharmem);

        // With a mapping in place, the service's answer decides: true, then false.
        ControllerClient.shareMemBuffer = sharedMemory(new float[0], new int[0]);
        assertTrue(ControllerClient.supportSharmem());
        service.set("supportSharmem", false);
        assertFalse(ControllerClient.supportSharmem());
    }

    @Test
    public void motionDataComesFromTheService() {
        // Distinct values per call let each assert show which service method and index a wrapper
        // forwards to.
        float[] hand = {1, 2, 3, 4, 5, 6, 7};
        float[] fixed = {8, 9, 10, 11, 12, 13, 14};
        service.set("getControllerSensorState", 1, hand);
        service.set("getControllerFixedSensorState", 0, fixed);
        service.set("getControllerSensorData", 0, hand);
        service.set("getController6dofPose", 1, fixed);
        service.set("getController6dofPoseTime", 1, 123456789L);
        service.set("getControllerAcceleration", 0, new float[]{0.1f, 0.2f, 9.8f});
        service.set("getControllerAngularVelocity", 0, new float[]{1, 0, 0});
        service.set("getControllerLinearVelocity", 1, new float[]{0, 1, 0});
        service.set("getControllerDistanceInfo", 1, new float[]{0, 0, 1});

        assertArrayEquals(hand, ControllerClient.getControllerSensorState(1), 0);
        assertArrayEquals(fixed, ControllerClient.getControllerFixedSensorState(0), 0);
        // The two-argument form sends the head data through getControllerSensorData and returns
        // that call's result.
        assertArrayEquals(hand, ControllerClient.getControllerSensorState(0, new float[]{1, 0, 0, 0, 0, 0.5f, 0}), 0);
        assertTrue(service.received.contains("getControllerSensorData[0, [1.0, 0.0, 0.0, 0.0, 0.0, 0.5, 0.0]]"));
        assertArrayEquals(fixed, ControllerClient.getController6dofPose(1), 0);
        assertEquals(123456789L, ControllerClient.getController6dofPoseTime(1));
        assertArrayEquals(new float[]{0.1f, 0.2f, 9.8f}, ControllerClient.getControllerAcceleration(0), 0);
        assertArrayEquals(new float[]{1, 0, 0}, ControllerClient.getControllerAngularVelocity(0), 0);
        assertArrayEquals(new float[]{0, 1, 0}, ControllerClient.getControllerLinearVelocity(1), 0);
        assertArrayEquals(new float[]{0, 0, 1}, ControllerClient.getControllerDistanceInfo(1), 0);

        // Without shared memory the 28 floats are four 7-float blocks taken from the service: the
        // first equals fixed, the last equals hand, and the middle two stay zero.
        float[] info = ControllerClient.getControllerDataInfoBySharmem();
        assertArrayEquals(fixed, Arrays.copyOfRange(info, 0, 7), 0);
        assertArrayEquals(new float[7], Arrays.copyOfRange(info, 7, 14), 0);
        assertArrayEquals(new float[7], Arrays.copyOfRange(info, 14, 21), 0);
        assertArrayEquals(hand, Arrays.copyOfRange(info, 21, 28), 0);
    }

    @Test
    public void headDataIsSentBeforeTheReadAndFailuresFallBack() {
        float[] head = {1, 0, 0, 0, 0, 0.05f, 0};
        float[] predicted = {1, 1, 1, 1, 1, 1, 1};
        float[] transferred = {2, 2, 2, 2, 2, 2, 2};
        service.set("getControllerSensorStateWithHeadDataAndPreTime", 0, predicted);
        service.set("getControllerSensorDataTransfer", 0, transferred);

        service.received.clear();
        // On the normal path the head data and pre-time go first, then the read, and nothing else
        // is called.
        assertArrayEquals(predicted, ControllerClient.getControllerSensorState(0, head, 16.6f), 0);
        assertEquals(Arrays.asList("SetHeadDataAndPreTime[[1.0, 0.0, 0.0, 0.0, 0.0, 0.05, 0.0], 16.6]",
                "getControllerSensorStateWithHeadDataAndPreTime[0]"), service.received);

        // With both calls failing, the client falls back to SetCenterTransfer with a zero vector,
        // the head data and 3, then reads getControllerSensorDataTransfer.
        service.fail("SetHeadDataAndPreTime");
        service.fail("getControllerSensorStateWithHeadDataAndPreTime");
        service.received.clear();
        assertArrayEquals(transferred, ControllerClient.getControllerSensorState(0, head, 16.6f), 0);
        assertTrue(service.received.contains("SetCenterTransfer[[0.0, 0.0, 0.0], [1.0, 0.0, 0.0, 0.0, 0.0, 0.05, 0.0], 3]"));
        assertTrue(service.received.contains("getControllerSensorDataTransfer[0]"));
    }

    @Test
    public void statusComesFromTheService() {
        // Each value differs from the unbound defaults, mostly -1, so a wrapper that returned its
        // default would fail.
        service.set("getControllerConnectionState", 1, 1);
        service.set("getCV2ControllerConnectionState", 0, 2);
        service.set("getControllerBindingState", 0, 1);
        service.set("GetControllerDofAbilityState", 1, 6);
        service.set("getCtrChannel", 0, 37);
        service.set("getCtrlerPoseStateStatus", 1, 5);
        service.set("getMainControllerSerialNum", 1);
        service.set("getType", 4);
        service.set("isChargeing", 1, true);
        service.set("isEnbleTrigger", true);
        service.set("getControllerOtaUpdateProgress", 40);
        service.set("getStationOtaUpdateProgress", 90);
        service.set("getStationPairState", 2);

        assertEquals(1, ControllerClient.getControllerConnectionState(1));
        assertEquals(2, ControllerClient.getCV2ControllerConnectionState(0));
        assertEquals(1, ControllerClient.getControllerBindingState(0));
        assertEquals(6, ControllerClient.getControllerAbility(1));
        assertEquals(37, ControllerClient.getControllerChannel(0));
        assertEquals(5, ControllerClient.getControllerSensorStatus(1));
        // Without shared memory the BySharmem status comes from the service's
        // getCtrlerPoseStateStatus.
        assertEquals(5, ControllerClient.getControllerSensorStatusBySharmem(1));
        assertEquals(1, ControllerClient.getMainControllerIndex());
        assertEquals(4, ControllerClient.getType());
        assertTrue(ControllerClient.isChargeing(1));
        assertFalse(ControllerClient.isChargeing(0));
        assertTrue(ControllerClient.isEnbleTrigger());
        assertEquals(40, ControllerClient.getControllerOtaUpdateProgress());
        assertEquals(90, ControllerClient.getStationOtaUpdateProgress());
        assertEquals(2, ControllerClient.getStationPairState());
        // No buffer is mapped, so this stays false.
        assertFalse(ControllerClient.supportSharmem());
    }

    @Test
    public void keyEventsReachUnity() {
        int[] keys = {128, 200, 0, 1, 1, 0, 0, 0, 0};
        service.set("getControllerKeyEvent", 1, keys);
        service.set("getCV2ControllerKeyEvent", 1, new int[]{0, 1, 0, 0});
        assertArrayEquals(keys, ControllerClient.getControllerKeyEvent(1));
        assertArrayEquals(new int[]{0, 1, 0, 0}, ControllerClient.getCV2ControllerKeyEvent(1));

        // Without shared memory the two-controller call builds both 67-int frames from the
        // service, the left at 0 and the right at 67.
        int[] both = ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem();
        assertEquals(134, both.length);
        int[] right = Arrays.copyOfRange(both, 67, 134);
        assertEquals(1, right[3 * 5]);      // key 3 is held
        assertEquals(1, right[3 * 5 + 1]);  // and went down this frame
        assertEquals(1, right[10 * 5 + 1]); // CV2 key 1 sits at 9 + 1
        assertEquals(4, right[66]);         // touching at (128, 200)
        assertEquals(0, both[3 * 5]);       // nothing on the left

        service.set("getControllerKeyEvent", 1, new int[9]);
        service.set("getCV2ControllerKeyEvent", 1, new int[4]);
        // All keys released: key 3 gets up and click, and CV2 key 1 gets click.
        int[] released = ControllerClient.getControllerKeyEventUnityExt(1);
        assertEquals(1, released[3 * 5 + 2]);
        assertEquals(1, released[3 * 5 + 4]);
        assertEquals(1, released[10 * 5 + 4]);
    }

    @Test
    public void keyEdgesClicksAndLongPresses() throws Exception {
        // Key 3's slots start at 15: down fires on the first pressed frame only, and release after
        // a short hold gives [state 0, down 0, up 1, long 0, click 1].
        int[] down = frame(keyDown(3));
        assertEquals(1, down[15 + 1]);
        int[] held = frame(keyDown(3));
        assertEquals(0, held[15 + 1]);
        int[] click = frame(new int[9]);
        assertEquals(Arrays.asList(0, 0, 1, 0, 1), boxed(click, 15));

        frame(keyDown(2));
        // Held across a 520 ms sleep, key 2 (slots 10 to 14) reports one long press on the next
        // frame and not again, and its release carries no click.
        Thread.sleep(520);
        int[] longPress = frame(keyDown(2));
        assertEquals(1, longPress[10 + 3]);
        assertEquals(0, frame(keyDown(2))[10 + 3]);
        assertEquals(Arrays.asList(0, 0, 1, 0, 0), boxed(frame(new int[9]), 10));

        // Key 8, the last service key, carries only its value; CV2 keys have edges too.
        int[] last = frame(keyDown(8), 1, 0, 0, 0);
        assertEquals(Arrays.asList(1, 0, 0, 0, 0), boxed(last, 40));
        // CV2 key 0 sits at slot 9, i.e. index 45, and gets its down edge like a service key.
        assertEquals(1, last[45 + 1]);

        // Key 7 is pressed only above 170.
        int[] trigger = new int[9];
        trigger[7] = 170;
        assertEquals(0, frame(trigger)[35]);
        trigger[7] = 171;
        // 171 gives both the state and the down edge, at 35 and 36.
        int[] pulled = frame(trigger);
        assertEquals(1, pulled[35]);
        assertEquals(1, pulled[35 + 1]);
    }

    private static List<Integer> boxed(int[] frame, int from) {
        // Five slots from from, as state, down, up, long press, click; boxed so that lists compare
        // by value.
        List<Integer> row = new ArrayList<>();
        for (int i = from; i < from + 5; i++) {
            row.add(frame[i]);
        }
        return row;
    }

    /** Touches (x1, y1), moves to (x2, y2) and lifts: the swipe reported on release. */
    private int stroke(int x1, int y1, int x2, int y2) {
        // No swipe while the finger is down; only the lifting sample returns one.
        assertEquals(0, touch(x1, y1)[65]);
        assertEquals(0, touch(x2, y2)[65]);
        return touch(0, 0)[65];
    }

    @Test
    public void touchpadSwipesGiveTheirDirectionOnRelease() throws Exception {
        // Direction codes: 1 for +x (dx 60, dy 20), 2 for -x, 4 for +y (dx 20, dy 60), 3 for -y.
        // The strokes share one touchpad helper whose isVertical and isHorizontal survive reset,
        // so their order matters.
        assertEquals(1, stroke(100, 100, 160, 120));
        assertEquals(2, stroke(160, 120, 100, 100));
        assertEquals(4, stroke(100, 100, 120, 160));
        assertEquals(3, stroke(120, 160, 100, 100));
        // Steep with x and y opposed (+x, mostly -y): the y direction wins.
        assertEquals(3, stroke(100, 100, 120, 40));
        // A straight stroke keeps the last orientation (horizontal), so +x alone gives nothing.
        assertEquals(0, stroke(100, 100, 160, 100));

        // Slower than 270 ms is no swipe.
        touch(100, 100);
        // From (100, 100) to (120, 160) is a +y stroke that gives 4 when quick; the 300 ms before
        // lifting is over the limit.
        touch(120, 160);
        Thread.sleep(300);
        assertEquals(0, touch(0, 0)[65]);
    }

    @Test
    public void rockerEdgesLatchAndRepeat() throws Exception {
        service.set("getType", 4);
        // Through the Unity path: type 4 takes the rocker.
        assertEquals(0, touch(240, 128)[65]);
        // Pushed to (240, 128), the rocker reports 1 only when it returns to (0, 0).
        assertEquals(1, touch(0, 0)[65]);

        assertEquals(0, ControllerClient.getControllerSwipeEvent(20, 128, 1));
        assertEquals(0, ControllerClient.getControllerSwipeEvent(128, 128, 1));
        // The edge seen at (20, 128) stays latched through the centred (128, 128) sample and comes
        // out as 2 on release.
        assertEquals(2, ControllerClient.getControllerSwipeEvent(0, 0, 1));

        // y is tested before x.
        ControllerClient.getControllerSwipeEvent(240, 240, 1);
        assertEquals(4, ControllerClient.getControllerSwipeEvent(0, 0, 1));
        ControllerClient.getControllerSwipeEvent(128, 20, 1);
        assertEquals(3, ControllerClient.getControllerSwipeEvent(0, 0, 1));
        ControllerClient.getControllerSwipeEvent(128, 128, 1);
        // A centred hold alone latches nothing, so release gives 0.
        assertEquals(0, ControllerClient.getControllerSwipeEvent(0, 0, 1));

        // Held at an edge, a repeat comes every 34 samples; a hold over 500 ms gives 0 on release.
        List<Integer> repeats = new ArrayList<>();
        // 68 samples at the +y edge (128, 240) give repeats on the 34th and the 68th; rtime counts
        // down the interval between them.
        for (int i = 1; i <= 68; i++) {
            if (ControllerClient.getControllerSwipeEvent(128, 240, 1) != 0) {
                repeats.add(i);
            }
        }
        assertEquals(Arrays.asList(34, 68), repeats);
        Thread.sleep(520);
        assertEquals(0, ControllerClient.getControllerSwipeEvent(0, 0, 1));
    }

    @Test
    public void touchAreasSplitThePad() {
        // Area 1 for large x, 2 for small x, 3 for small y, 4 for large y, 0 at the centre; (172,
        // 100) is 44 off centre in x and 28 in y and reads as 1.
        assertEquals(1, touch(200, 128)[66]);
        assertEquals(2, touch(40, 128)[66]);
        assertEquals(3, touch(128, 40)[66]);
        assertEquals(4, touch(128, 200)[66]);
        assertEquals(0, touch(128, 128)[66]);
        assertEquals(1, touch(172, 100)[66]);
        // Index 4 at 0 means no touch, so the area is 0 even at (200, 128).
        assertEquals(0, frame(new int[]{200, 128, 0, 0, 0, 0, 0, 0, 0})[66]);
    }

    private MappedByteBuffer sharedMemory(float[] floats, int[] ints) throws Exception {
        // A 1024-byte temp file is written with RandomAccessFile, which stores floats and ints
        // big-endian, then mapped read-only; the mapping stays valid after the file is closed.
        File file = folder.newFile();
        try (RandomAccessFile memory = new RandomAccessFile(file, "rw")) {
            memory.setLength(1024);
            // Pairs of offset and value.
            for (int i = 0; i < floats.length; i += 2) {
                // Float offsets are cast back to long byte positions; a value written at offset 84
                // takes bytes 84 to 87.
                memory.seek((long) floats[i]);
                memory.writeFloat(floats[i + 1]);
            }
            for (int i = 0; i < ints.length; i += 2) {
                memory.seek(ints[i]);
                memory.writeInt(ints[i + 1]);
            }
            return memory.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 1024);
        }
    }

    @Test
    public void sharedMemoryIsReadAtItsOffsets() throws Exception {
        float[] floats = new float[2 * 29];
        // Byte offsets of controller 0's 14 floats in output order; controller 1's sit 512 bytes
        // further on.
        int[] leftOffsets = {20, 24, 28, 16, 4, 8, 12, 60, 64, 68, 56, 44, 48, 52};
        for (int i = 0; i < 28; i++) {
            floats[2 * i] = leftOffsets[i % 14] + (i < 14 ? 0 : 512);
            // Each value is its output index plus 1, so a misplaced offset shows up as a wrong
            // number.
            floats[2 * i + 1] = i + 1;
        }
        // Pair 28 writes 30 at offset 84, the value the two later reads shift indices 12 and 26
        // by.
        floats[56] = 84;
        floats[57] = 30;
        // Ints: 3 at 72 is controller 0's status, and 1 at 584 (72 + 512) is controller 1's.
        ControllerClient.shareMemBuffer = sharedMemory(floats, new int[]{72, 3, 584, 1});
        ControllerClient.useSharmem = true;

        float[] expected = new float[28];
        for (int i = 0; i < 28; i++) {
            expected[i] = i + 1;
        }
        assertArrayEquals(expected, ControllerClient.getControllerDataInfoBySharmem(), 0);
        // With this head, indices 12 and 26 each move by +20 = 50 - 30; e.g. 13 becomes 33.
        expected[12] += 50 - 30;
        expected[26] += 50 - 30;
        assertArrayEquals(expected, ControllerClient.getControllerDataInfoBySharmem(new float[]{1, 0, 0, 0, 0, 0.05f, 0}), 0.0001f);
        // With a null head they move by -30 instead: 13 becomes -17.
        expected[12] -= 50;
        expected[26] -= 50;
        assertArrayEquals(expected, ControllerClient.getControllerDataInfoBySharmem(null), 0.0001f);

        assertEquals(3, ControllerClient.getControllerSensorStatusBySharmem(0));
        assertEquals(1, ControllerClient.getControllerSensorStatusBySharmem(1));
        // An index beyond the two controllers gives -1.
        assertEquals(-1, ControllerClient.getControllerSensorStatusBySharmem(2));
    }

    @Test
    public void sharedMemoryKeysOfBothControllers() throws Exception {
        // Left: touch at (200, 128), key 3 and the trigger (7) held. Right: key 2 held.
        ControllerClient.shareMemBuffer = sharedMemory(new float[0],
                new int[]{104, 200, 108, 128, 116, 1, 120, 1, 124, 200, 616 + 8, 1});
        ControllerClient.useSharmem = true;
        int[] both = ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem();
        // Key 3 and the trigger (slot 35) both show held with a down edge, and the touch at (200,
        // 128) reads area 1.
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), boxed(both, 15));
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), boxed(both, 35));
        assertEquals(1, both[66]);
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), boxed(both, 67 + 10));
        // Right key 3 stays clear, so the left's state is not copied into the right block.
        assertEquals(0, both[67 + 15]);

        // Release both: the left click must not show in the right block.
        ControllerClient.shareMemBuffer = sharedMemory(new float[0], new int[]{616 + 8, 1});
        both = ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem();
        assertEquals(Arrays.asList(0, 0, 1, 0, 1), boxed(both, 15));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), boxed(both, 67 + 15));
        // Right key 2, still held, gives only its state and no second down edge.
        assertEquals(Arrays.asList(1, 0, 0, 0, 0), boxed(both, 67 + 10));
    }

    @Test
    public void commandsReachTheService() {
        service.set("setControllerChannel", 1, 7);
        service.set("setAllControllerChannel", 0, 8);
        service.set("resetChannel", 9);
        // Clearing after the sets leaves only the wrapper calls in received, in call order.
        service.received.clear();

        ControllerClient.enterPairMode(1);
        ControllerClient.enterUSBPairMode("AA:BB", "CC:DD");
        ControllerClient.interruptStationPairMode();
        ControllerClient.startCV2PairingMode(0);
        ControllerClient.stopCV2PairingMode(0);
        ControllerClient.startControllerOtaUpdate(1, 2);
        ControllerClient.startStationOtaUpdate();
        ControllerClient.startCV2ControllerOtaUpdate(0, 1, "/sdcard/ota.bin");
        ControllerClient.startCV2StationOtaUpdate("/sdcard/station.bin");
        assertEquals(7, ControllerClient.setControllerChannel(1, 40));
        assertEquals(8, ControllerClient.setAllControllerChannel(0, 41));
        assertEquals(9, ControllerClient.resetChannel());
        ControllerClient.setControllerShutdown(1);
        ControllerClient.setControllerUnbind(0);
        ControllerClient.vibrateControllerStrength(1, 200);
        ControllerClient.vibrateCV2ControllerStrength(0.5f, 0, 100);
        ControllerClient.resetControllerSensorState(1);
        ControllerClient.resetHeadSensorForController();
        ControllerClient.resetStationPower();
        ControllerClient.setStationRestart();
        ControllerClient.setMainController(1);
        ControllerClient.setRFFixedFrequency(2402);
        ControllerClient.setUnityVersion("2019.4");
        ControllerClient.setIsEnbleHomeKey(true);
        ControllerClient.startBlePacketLossRate(0);
        ControllerClient.stopBlePacketLossRate(0);
        ControllerClient.startControllerThread(1, 3);
        ControllerClient.stopControllerThread(1, 3);
        ControllerClient.SetCenterTransfer(new float[]{0, 1, 0}, new float[]{1, 0, 0}, 2);
        ControllerClient.getControllerSnCode(1);
        ControllerClient.getControllerUniqueID();
        ControllerClient.getControllerVersionAndSN(0);
        ControllerClient.getDeviceBleMac(1);
        ControllerClient.getDeviceVersion(0);
        ControllerClient.getNDIVersion(1);
        ControllerClient.getStationWhiteListNumber();

        // Several wrappers call service methods of other names: interruptStationPairMode calls
        // interruptPairMode, the CV2 pairing ones call startPairingMode and stopPairingMode,
        // getControllerSnCode calls getControllerSn, getControllerUniqueID calls
        // queryUniqueIdentifier, and setMainController calls setMainControllerSerialNum.
        assertEquals(Arrays.asList("enterPairMode[1]", "enterUSBPairMode[AA:BB, CC:DD]", "interruptPairMode[]",
                "startPairingMode[0]", "stopPairingMode[0]", "startControllerOtaUpdate[1, 2]", "startStationOtaUpdate[]",
                "startCV2ControllerOtaUpdate[0, 1, /sdcard/ota.bin]", "startCV2StationOtaUpdate[/sdcard/station.bin]",
                "setControllerChannel[1, 40]", "setAllControllerChannel[0, 41]", "resetChannel[]",
                "setControllerShutdown[1]", "setControllerUnbind[0]", "vibrateControllerStrength[1, 200]",
                "vibrateCV2ControllerStrength[0.5, 0, 100]", "resetControllerSensor[1]", "resetHeadSensorForController[]",
                "resetStationPower[]", "setStationRestart[]", "setMainControllerSerialNum[1]", "setRFFixedFrequency[2402]",
                "setUnityVersion[2019.4]", "setIsEnbleHomeKey[true]", "startBlePacketLossRate[0]", "stopBlePacketLossRate[0]",
                "startCVControllerThread[1, 3]", "stopCVControllerThread[1, 3]",
                "SetCenterTransfer[[0.0, 1.0, 0.0], [1.0, 0.0, 0.0], 2]", "getControllerSn[1]", "queryUniqueIdentifier[]",
                "queryControllerVersionSN[0]", "getDeviceBleMac[1]", "getDeviceVersion[0]", "getNDIVersion[1]",
                "getStationWhiteListNumber[]"), service.received);
    }

    @Test
    public void unboundEveryWrapperGivesItsDefaultAndCallsNothing() throws Exception {
        // These values are set before unbinding, so if they showed up, a wrapper would be passing
        // the service's answer through instead of its default.
        service.set("getControllerKeyEvent", 0, keyDown(3));
        service.set("getControllerConnectionState", 0, 1);
        ControllerClient.unbindControllerService(context);
        // Shared memory holding data is mapped too, yet while unbound every read still returns
        // zeros.
        ControllerClient.shareMemBuffer = sharedMemory(new float[]{20, 5}, new int[]{72, 3});
        service.received.clear();

        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0), 0);
        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0, new float[7]), 0);
        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0, new float[7], 1), 0);
        assertArrayEquals(new float[7], ControllerClient.getControllerFixedSensorState(0), 0);
        assertArrayEquals(new float[7], ControllerClient.getController6dofPose(0), 0);
        assertEquals(0, ControllerClient.getController6dofPoseTime(0));
        assertArrayEquals(new float[3], ControllerClient.getControllerAcceleration(0), 0);
        assertArrayEquals(new float[3], ControllerClient.getControllerAngularVelocity(0), 0);
        assertArrayEquals(new float[3], ControllerClient.getControllerLinearVelocity(0), 0);
        assertArrayEquals(new float[3], ControllerClient.getControllerDistanceInfo(0), 0);
        assertArrayEquals(new float[28], ControllerClient.getControllerDataInfoBySharmem(), 0);
        // Defaults are -1 for most ints, 0 for the ability, false for booleans, zero arrays of
        // each result's size, and 3 for getType.
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
        assertEquals(-1, ControllerClient.getCV2ControllerConnectionState(0));
        assertEquals(-1, ControllerClient.getControllerBindingState(0));
        assertEquals(0, ControllerClient.getControllerAbility(0));
        assertEquals(-1, ControllerClient.getControllerChannel(0));
        assertEquals(-1, ControllerClient.getControllerSensorStatus(0));
        assertEquals(-1, ControllerClient.getControllerSensorStatusBySharmem(0));
        assertEquals(-1, ControllerClient.getMainControllerIndex());
        assertEquals(3, ControllerClient.getType());
        assertFalse(ControllerClient.isChargeing(0));
        assertFalse(ControllerClient.isEnbleTrigger());
        assertEquals(-1, ControllerClient.getControllerOtaUpdateProgress());
        assertEquals(-1, ControllerClient.getStationOtaUpdateProgress());
        assertEquals(-1, ControllerClient.getStationPairState());
        assertFalse(ControllerClient.supportSharmem());
        assertEquals(-1, ControllerClient.setControllerChannel(0, 1));
        assertEquals(-1, ControllerClient.setAllControllerChannel(0, 1));
        assertEquals(-1, ControllerClient.resetChannel());
        assertArrayEquals(new int[9], ControllerClient.getControllerKeyEvent(0));
        assertArrayEquals(new int[4], ControllerClient.getCV2ControllerKeyEvent(0));
        assertArrayEquals(new int[67], ControllerClient.getControllerKeyEventUnityExt(0));
        assertArrayEquals(new int[134], ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem());
        ControllerClient.enterPairMode(0);
        ControllerClient.vibrateControllerStrength(0, 100);
        ControllerClient.setMainController(0);
        ControllerClient.setUnityVersion("2019.4");
        ControllerClient.SetCenterTransfer(new float[3], new float[3], 1);
        ControllerClient.getControllerUniqueID();

        // Even with useSharmem on, the unbound client reads nothing from the buffer.
        ControllerClient.useSharmem = true;
        assertArrayEquals(new float[28], ControllerClient.getControllerDataInfoBySharmem(), 0);
        assertArrayEquals(new float[28], ControllerClient.getControllerDataInfoBySharmem(null), 0);
        assertEquals(-1, ControllerClient.getControllerSensorStatusBySharmem(0));
        assertArrayEquals(new int[134], ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem());
        // No call reached the service in the whole unbound run.
        assertEquals(Collections.emptyList(), service.received);
    }

    @Test
    public void serviceLookupsLauncherAndVolume() {
        // isControllerServiceExisted looks at installed packages, so installing the controller
        // package turns it true.
        assertFalse(ControllerClient.isControllerServiceExisted(context));
        PackageInfo controllerApp = new PackageInfo();
        controllerApp.packageName = ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(controllerApp);
        assertTrue(ControllerClient.isControllerServiceExisted(context));

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // isServiceExisted looks at running services and needs both the class and the package to
        // match.
        assertFalse(ControllerClient.isServiceExisted(context, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME, ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME);
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        assertTrue(ControllerClient.isServiceExisted(context, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME, ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME));
        assertFalse(ControllerClient.isServiceExisted(context, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME, "other.package"));

        // startLauncher takes no context, yet the home intent still shows up as started on this
        // application.
        ControllerClient.startLauncher();
        Intent home = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra(ControllerClient.EXTRA_FROM_HOME_KEY, false));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume moves one step per call: 5 up to 6, then down twice to 4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ControllerClient.turnUpVolume(context);
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        ControllerClient.turnDownVolume(context);
        ControllerClient.turnDownVolume(context);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
