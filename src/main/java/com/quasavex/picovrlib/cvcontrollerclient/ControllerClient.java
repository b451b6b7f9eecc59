/*
 * Exposes a process-wide static facade over the controller service reached through the
 * CVControllerAIDLService interface, plus helpers that turn raw key and touch samples into
 * per-call events. bindControllerService starts the binding with the shared serviceConnection, and
 * the service wrappers first check msCVService and msIsBinded, returning a fixed default (zeros,
 * -1, false or nothing) when the check fails or the remote call throws. Pose and key data come
 * either from service calls or, when useSharmem is set, from absolute reads of shareMemBuffer, a
 * read-only mapping that mapShareMemory creates from a file. The key-event methods keep history
 * between calls in lastKeyStates, pressTimes and swipeHelpers, so every call advances that history
 * and each controller should be polled once per update. unbindControllerService clears msIsBinded,
 * after which the wrappers fall back to their defaults.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.hummingbirdsvc.Utils.Position;
import com.quasavex.hummingbirdsvc.Utils.SwipeDataHelper;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * All members are static, so the binding, the mapped buffer and the event history are shared by
 * every caller in the process; no method here is synchronized, so polling from several threads at
 * once would interleave updates to the same arrays.
 */
public class ControllerClient {
    /**
     * Used as the intent action in bindControllerService.
     */
    public static final String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
    /**
     * Package set on the bind intent and checked by isControllerServiceExisted.
     */
    public static final String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";
    public static final String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";
    public static final String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";
    public static final String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";
    /**
     * File that mapShareMemory opens and maps read-only.
     */
    public static final String SHARMEM_FILE_PATH = "/sdcard/CtrlShareMem";
    public static final String TAG = "ControllerClient";
    /**
     * Boolean extra set to true on the home intent built by startLauncher.
     */
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";

    /**
     * Read by every service guard below; unbindControllerService resets it to false, and the
     * guards then fail even if msCVService is still non-null.
     */
    public static boolean msIsBinded = false;
    /**
     * Stored by bindControllerService and unbindControllerService; startLauncher dereferences it,
     * so one of those must run first.
     */
    public static Context mContext;
    /**
     * Not assigned anywhere in this class; every remote call is preceded by a null check on it
     * together with msIsBinded.
     */
    public static CVControllerAIDLService msCVService;
    /**
     * Only written and logged by setGameObjectCallback in this class.
     */
    static String gameObjectName = "";
    /**
     * Only stored by registerBindCallback here; a later registration replaces the earlier one.
     */
    static BindControllerCallback bindCallback;
    /**
     * Created on first use by turnUpVolume or turnDownVolume from the context passed then, and
     * reused afterwards.
     */
    private static AudioManager audioManager;
    /**
     * Number of bytes mapped from offset 0. The highest read below is getInt(656), which covers
     * bytes 656 to 659, so every offset used fits within 1024.
     */
    private static int shareMemSize = 1024;
    /**
     * Read with absolute getFloat and getInt calls, which do not move the position, so concurrent
     * readers do not disturb one another's offsets. mapShareMemory does not change the byte order,
     * so a buffer it returns reads big-endian.
     */
    static MappedByteBuffer shareMemBuffer;
    /**
     * Chooses between shared-memory reads and service calls in the BySharmem methods; it starts
     * false.
     */
    static boolean useSharmem;
    /**
     * Compared with 4 only in getDoubleControllerKeyEventUnityExtBySharmem to choose rocker or
     * touchpad swipe detection; its default of 0 selects the touchpad path.
     */
    static int controllerType;
    /**
     * A single instance is kept so that unbindService receives the same ServiceConnection object
     * that bindService was given, which Android requires to match the binding.
     */
    private static ServiceConnection serviceConnection = new ControllerServiceConnection();

    // 0 and 1 track the rocker of each controller, 2 and 3 the touchpad swipe of each controller
    private static SwipeDataHelper[] swipeHelpers;

    static {
        // Callers index this with side (rocker) or side + 2 (touchpad), so side must be 0 or 1;
        // any other value throws ArrayIndexOutOfBoundsException.
        swipeHelpers = new SwipeDataHelper[4];
        swipeHelpers[0] = new SwipeDataHelper(1);
        swipeHelpers[1] = new SwipeDataHelper(1);
        swipeHelpers[2] = new SwipeDataHelper(0);
        swipeHelpers[3] = new SwipeDataHelper(0);
    }

    /**
     * Forwards the three arguments unchanged; also used as the fallback when SetHeadDataAndPreTime
     * fails.
     */
    public static void SetCenterTransfer(float[] transfer, float[] center, int bindCtrlState) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not SetCenterTransfer cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client SetCenterTransfer");
            msCVService.SetCenterTransfer(transfer, center, bindCtrlState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes head data and render time to the service; getControllerSensorState(int, float[],
     * float) calls this before reading the predicted state.
     */
    public static void SetHeadDataAndPreTime(float[] head_info, float rendertime) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not SetHeadDataAndPreTime cause CvService not binded.");
            return;
        }
        try {
            msCVService.SetHeadDataAndPreTime(head_info, rendertime);
        } catch (RemoteException e) {
            // On a failed remote call it retries through SetCenterTransfer with a zero transfer
            // vector, head_info as the centre and state 3; that call repeats the bound check and
            // swallows its own RemoteException.
            SetCenterTransfer(new float[]{0.f, 0.f, 0.f}, head_info, 3);
        }
    }

    /**
     * Maps a touch point to one of four edge boxes, or 0 when keyTouch is 0 or the point is in
     * none of them. Example: (200,100) gives 1, (40,120) gives 2, (120,40) gives 3, (120,200)
     * gives 4, and (120,120) gives 0. The boxes share their border values, so the first test wins:
     * (172,82) matches the first box and returns 1.
     */
    private static int getTouchArea(int keyTouch, int x, int y) {
        if (keyTouch == 0)
            return 0;
        else if (x >= 172 && x <= 255 && y >= 82 && y <= 172)
            return 1;
        else if (x >= 0 && x <= 82 && y >= 82 && y <= 172)
            return 2;
        else if (x >= 82 && x <= 172 && y >= 0 && y <= 82)
            return 3;
        else if (x >= 82 && x <= 172 && y >= 172 && y <= 255)
            return 4;
        else
            return 0;
    }

    /**
     * Reports whether the package manager knows the name; an empty name returns false without a
     * lookup, and a null name would throw at isEmpty.
     */
    private static boolean isPackageInstalled(Context context, String pkgName) {
        if (pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            // Flags 0 asks for no extra package details; an unknown package raises
            // NameNotFoundException, which leaves packageInfo null and yields false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Detects a quick touchpad swipe using the helper at side + 2. While the pad reports a
     * non-zero position it records the first sample time and position and keeps updating the last
     * one; the direction is only produced on the sample that reads zero, and every other call
     * returns 0.
     */
    private static int getTouchSwipeEvent(int x, int y, int side) {
        int direction = 0;
        Position pos = new Position(x, y, 0);
        swipeHelpers[side + 2].touchPosition = pos;
        // A zero position, as judged by Position.isZeroValue, is taken as the finger leaving the
        // pad.
        if (!swipeHelpers[side + 2].touchPosition.isZeroValue()) {
            // touchClock marks that a gesture is in progress, so only the first non-zero sample
            // sets startTime and touchDownPosition.
            if (!swipeHelpers[side + 2].touchClock) {
                swipeHelpers[side + 2].startTime = System.currentTimeMillis();
                swipeHelpers[side + 2].touchDownPosition = swipeHelpers[side + 2].touchPosition;
                swipeHelpers[side + 2].touchClock = true;
            }
            swipeHelpers[side + 2].touchUpPosition = swipeHelpers[side + 2].touchPosition;
        } else {

            // Release path: the helper is reset below whatever the outcome, so the next touch
            // starts a fresh gesture.
            swipeHelpers[side + 2].endTime = System.currentTimeMillis();
            // Only gestures lasting 270 ms or less count; example: down at t=1000 and release at
            // t=1250 (250 ms) is classified, release at t=1300 (300 ms) returns 0.
            if (swipeHelpers[side + 2].endTime - swipeHelpers[side + 2].startTime <= 270) {
                // Swipe vector is the last touched position minus the first, as computed by
                // Position.sub.
                swipeHelpers[side + 2].swipeData = swipeHelpers[side + 2].touchUpPosition.sub(swipeHelpers[side + 2].touchDownPosition);

                // Both components must exceed 10 in magnitude before the flags are set; if either
                // is 10 or less the flags are left as they were, so the result then depends on
                // their state after the previous reset.
                if (Math.abs(swipeHelpers[side + 2].swipeData.x) > 10 && Math.abs(swipeHelpers[side + 2].swipeData.y) > 10) {
                    // Float division of y by x; x cannot be zero here because the line above
                    // requires |x| > 10. Example: x=20, y=40 gives 2.0 >= 1.732, so isHorizontal
                    // is set and the release reports 4. The sign is dropped, so x=20, y=-40 also
                    // sets isHorizontal and reports 3; x=40, y=-20 sets isVertical and reports 1.
                    if (Math.abs((float) swipeHelpers[side + 2].swipeData.y / swipeHelpers[side + 2].swipeData.x) >= 1.732) {
                        swipeHelpers[side + 2].isVertical = false;
                        swipeHelpers[side + 2].isHorizontal = true;
                    } else {
                        swipeHelpers[side + 2].isVertical = true;
                        swipeHelpers[side + 2].isHorizontal = false;
                    }
                }

                // Exactly one flag is true after classification, and the sign of the matching
                // component picks the code; if neither flag is true direction stays 0.
                if (swipeHelpers[side + 2].swipeData.x > 0 && swipeHelpers[side + 2].isVertical)
                    direction = 1;
                else if (swipeHelpers[side + 2].swipeData.x < 0 && swipeHelpers[side + 2].isVertical)
                    direction = 2;
                else if (swipeHelpers[side + 2].swipeData.y > 0 && swipeHelpers[side + 2].isHorizontal)
                    direction = 4;
                else if (swipeHelpers[side + 2].swipeData.y < 0 && swipeHelpers[side + 2].isHorizontal)
                    direction = 3;

            }
            swipeHelpers[side + 2].reset();
        }
        return direction;
    }

    /**
     * to bind controller service, this function must be called before using controller
     */
    public static void bindControllerService(Context context) {
        // Starts the asynchronous bind. msIsBinded is not set here, so service wrappers keep
        // returning defaults until the connection state is updated.
        mContext = context;
        Intent it = new Intent(ACTION_CONTROLLER_SERVICE);
        // Setting the package makes the intent explicit; Android 5.0 and later reject implicit
        // intents in bindService.
        it.setPackage(CONTROLLER_SERVICE_PACKAGE_NAME);

        // BIND_AUTO_CREATE creates the service if it is not running; the boolean result of
        // bindService is not checked.
        context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind CVControllerAIDLService.");
    }

    /**
     * Fire-and-forget request; nothing comes back to the caller and failures are only logged.
     */
    public static void enterPairMode(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not enterPairMode cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client enterPairMode(" + channel + ")");
            msCVService.enterPairMode(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both address strings are passed through unchanged and also written to the log.
     */
    public static void enterUSBPairMode(String mac1, String mac2) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not enterUSBPairMode cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client enterUSBPairMode( bleMac1 "+mac1+" bleMac2 "+mac2+")");
            msCVService.enterUSBPairMode(mac1, mac2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the first shareMemSize bytes of SHARMEM_FILE_PATH read-only and returns the buffer, or
     * null when the file is absent, cannot be opened or cannot be mapped.
     */
    static MappedByteBuffer mapShareMemory(){
        MappedByteBuffer shareMemBuff = null;

        File memoryFile = new File(SHARMEM_FILE_PATH);
        if (!memoryFile.exists()) {
            Log.d(TAG, "memoryFile is not exits!");
        } else {
            RandomAccessFile shareMemoryMappedFile = null;
            try {
                // Mode "r" matches the READ_ONLY mapping below; a read-write map on this channel
                // would throw NonWritableChannelException.
                shareMemoryMappedFile = new RandomAccessFile(SHARMEM_FILE_PATH, "r");
                Log.d(TAG, "shareMemoryMappedFile = " + shareMemoryMappedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                if (shareMemoryMappedFile != null) {
                    FileChannel fc = shareMemoryMappedFile.getChannel();
                    shareMemBuff =
                            fc.map(FileChannel.MapMode.READ_ONLY, 0, shareMemSize);
                    Log.d(TAG, "shareMemoryMappedFile sharebuffer = " + shareMemBuff);
                    // Closing the file after mapping is allowed: a MappedByteBuffer stays valid
                    // until it is garbage collected, independent of the channel that created it.
                    shareMemoryMappedFile.close();
                    Log.d(TAG, "shareMemoryMappedFile.close()");
                } else {
                    Log.d(TAG, "memoryMappedFile is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed map skips the close above, so the file is closed here.
                try {
                    shareMemoryMappedFile.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Callers must handle null; supportSharmem already treats a null shareMemBuffer as no
        // shared-memory support.
        return shareMemBuff;
    }


    /**
     * get controller state
     *
     * @param channel (0 left, 1 right)
     * @return state
     */
    public static int getCV2ControllerConnectionState(int channel) {
        // Returns -1 both when unbound and when the remote call throws, so -1 cannot be told apart
        // from a service that reports -1.
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
            return -1;
        }
        try {
            return msCVService.getCV2ControllerConnectionState(channel);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * @param channel 0 left, 1 right
     * @return key states of the CV2 controller
     */
    public static int[] getCV2ControllerKeyEvent(int channel) {
        // Four zeros are returned unbound; on a RemoteException the assignment never completes, so
        // the same zero array comes back.
        int keyInfo[] = new int[]{0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return keyInfo;
        }
        try {
            keyInfo = msCVService.getCV2ControllerKeyEvent(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return keyInfo;

    }


    /**
     * Seven zeros when unbound or on failure; otherwise the service array is returned as is.
     */
    public static float[] getController6dofPose(int channel) {
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getController6dofPose(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sensorState;
    }

    /**
     * Returns 0 when unbound or on failure, which is indistinguishable from a real timestamp of 0.
     */
    public static long getController6dofPoseTime(int channel) {
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                return msCVService.getController6dofPoseTime(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * get controller current ability
     *
     * @return dof ability state, 0 if the service is not bound
     */
    public static int getControllerAbility(int channel) {
        // Unlike most getters here the fallback is 0, not -1.
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getcontrollerdofability cause CvService not binded.");
        } else {
            try {
                return msCVService.GetControllerDofAbilityState(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns the service array directly; the three-zero array is only built on the unbound or
     * failed paths.
     */
    public static float[] getControllerAcceleration(int channel) {
        float data[];
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get acc cause CvService not binded.");
        } else {
            try {
                return msCVService.getControllerAcceleration(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        data = new float[]{0f, 0f, 0f};
        return data;
    }

    /**
     * Same pattern as getControllerAcceleration: three zeros unless the remote call succeeds.
     */
    public static float[] getControllerAngularVelocity(int channel) {
        float data[];
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get gyro cause CvService not binded.");
        } else {
            try {
                return msCVService.getControllerAngularVelocity(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        data = new float[]{0f, 0f, 0f};
        return data;
    }

    /**
     * -1 for both the unbound and failed cases.
     */
    public static int getControllerBindingState(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get ControllerBindingState cause CvService not binded.");
        } else {
            try {
                return msCVService.getControllerBindingState(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Delegates to the service's getCtrChannel; -1 when unbound or when the call throws.
     */
    public static int getControllerChannel(int channel) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getCtrChannel(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerChannel cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Same contract as getCV2ControllerConnectionState but for the other service query.
     */
    public static int getControllerConnectionState(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        } else {
            try {
                return msCVService.getControllerConnectionState(channel);

            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds 28 floats, 14 per controller. With useSharmem set it reads them straight from
     * shareMemBuffer; otherwise it concatenates four service arrays. When useSharmem is set but
     * the service is unbound or the buffer is null, 28 zeros are returned.
     */
    public static float[] getControllerDataInfoBySharmem() {

        float infoData[] = new float[28];
        if (useSharmem) {
            if (msCVService == null || !msIsBinded) {
            } else {
                if (shareMemBuffer != null) {

                    // Within each group of seven, the values at offsets 20, 24 and 28 are placed
                    // before the one at offset 16, which comes before those at 4, 8 and 12; the
                    // second group repeats the pattern at 60 to 68, 56 and 44 to 52.
                    infoData[0] = shareMemBuffer.getFloat(20);
                    infoData[1] = shareMemBuffer.getFloat(24);
                    infoData[2] = shareMemBuffer.getFloat(28);

                    infoData[3] = shareMemBuffer.getFloat(16);
                    infoData[4] = shareMemBuffer.getFloat(4);
                    infoData[5] = shareMemBuffer.getFloat(8);
                    infoData[6] = shareMemBuffer.getFloat(12);

                    infoData[7] = shareMemBuffer.getFloat(60);
                    infoData[8] = shareMemBuffer.getFloat(64);
                    infoData[9] = shareMemBuffer.getFloat(68);

                    infoData[10] = shareMemBuffer.getFloat(56);

                    infoData[11] = shareMemBuffer.getFloat(44);
                    infoData[12] = shareMemBuffer.getFloat(48);
                    infoData[13] = shareMemBuffer.getFloat(52);

                    // The second controller's offsets are the first controller's plus 512: for
                    // example 20 + 512 = 532 and 16 + 512 = 528, so indices 14 to 27 mirror
                    // indices 0 to 13.
                    infoData[14] = shareMemBuffer.getFloat(532);
                    infoData[15] = shareMemBuffer.getFloat(536);
                    infoData[16] = shareMemBuffer.getFloat(540);

                    infoData[17] = shareMemBuffer.getFloat(528);

                    infoData[18] = shareMemBuffer.getFloat(516);
                    infoData[19] = shareMemBuffer.getFloat(520);
                    infoData[20] = shareMemBuffer.getFloat(524);

                    infoData[21] = shareMemBuffer.getFloat(572);
                    infoData[22] = shareMemBuffer.getFloat(576);
                    infoData[23] = shareMemBuffer.getFloat(580);

                    infoData[24] = shareMemBuffer.getFloat(568);

                    infoData[25] = shareMemBuffer.getFloat(556);
                    infoData[26] = shareMemBuffer.getFloat(560);
                    infoData[27] = shareMemBuffer.getFloat(564);

                }
            }

        } else {
            // Non-shared path: fixed state then sensor state for channel 0, then the same for
            // channel 1.
            float[] leftController = getControllerFixedSensorState(0);
            float[] leftHand = getControllerSensorState(0);
            float[] rightController = getControllerFixedSensorState(1);
            float[] rightHand = getControllerSensorState(1);

            // The four arrays are copied back to back; their total length must not exceed 28 or
            // arraycopy throws. Unbound, each fallback is seven zeros, 4 × 7 = 28, which fills the
            // result exactly.
            System.arraycopy(leftController, 0, infoData, 0, leftController.length);
            System.arraycopy(leftHand, 0, infoData, leftController.length, leftHand.length);
            System.arraycopy(rightController, 0, infoData, leftController.length + leftHand.length, rightController.length);
            System.arraycopy(rightHand, 0, infoData, leftController.length + leftHand.length + rightController.length, rightHand.length);

        }
        return infoData;
    }

    /**
     * Same layout as the no-argument overload, except that indices 12 and 26 are corrected with
     * head data and the service path forwards headInfo.
     */
    public static float[] getControllerDataInfoBySharmem(float[] headInfo) {

        float infoData[] = new float[28];
        if (useSharmem) {
            if (msCVService == null || !msIsBinded) {
            } else {
                if (shareMemBuffer != null) {
                    // A null headInfo is replaced by seven values with 1.0 first and zeros after,
                    // so the correction below only subtracts headTransfer.
                    if (headInfo == null) {
                        headInfo = new float[]{1.0f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f};
                    }
                    // Shared correction term read once at offset 84 and applied to both
                    // controllers.
                    float headTransfer = shareMemBuffer.getFloat(84);
                    infoData[0] = shareMemBuffer.getFloat(20);
                    infoData[1] = shareMemBuffer.getFloat(24);
                    infoData[2] = shareMemBuffer.getFloat(28);

                    infoData[3] = shareMemBuffer.getFloat(16);
                    infoData[4] = shareMemBuffer.getFloat(4);
                    infoData[5] = shareMemBuffer.getFloat(8);
                    infoData[6] = shareMemBuffer.getFloat(12);

                    infoData[7] = shareMemBuffer.getFloat(60);
                    infoData[8] = shareMemBuffer.getFloat(64);
                    infoData[9] = shareMemBuffer.getFloat(68);

                    infoData[10] = shareMemBuffer.getFloat(56);

                    infoData[11] = shareMemBuffer.getFloat(44);
                    // headInfo must have at least six entries. Example: raw value 50, headInfo[5]
                    // = 0.2 and headTransfer 30 give 50 + 0.2 × 1000 − 30 = 220.
                    infoData[12] = shareMemBuffer.getFloat(48) + headInfo[5] * 1000 - headTransfer;
                    infoData[13] = shareMemBuffer.getFloat(52);

                    infoData[14] = shareMemBuffer.getFloat(532);
                    infoData[15] = shareMemBuffer.getFloat(536);
                    infoData[16] = shareMemBuffer.getFloat(540);

                    infoData[17] = shareMemBuffer.getFloat(528);

                    infoData[18] = shareMemBuffer.getFloat(516);
                    infoData[19] = shareMemBuffer.getFloat(520);
                    infoData[20] = shareMemBuffer.getFloat(524);

                    infoData[21] = shareMemBuffer.getFloat(572);
                    infoData[22] = shareMemBuffer.getFloat(576);
                    infoData[23] = shareMemBuffer.getFloat(580);

                    infoData[24] = shareMemBuffer.getFloat(568);

                    infoData[25] = shareMemBuffer.getFloat(556);
                    // Same correction for the second controller, using offset 560 (48 + 512).
                    infoData[26] = shareMemBuffer.getFloat(560) + headInfo[5] * 1000 - headTransfer;
                    infoData[27] = shareMemBuffer.getFloat(564);

                }
            }
        } else {
            float[] leftController = getControllerFixedSensorState(0);
            // headInfo may still be null here, since the null replacement only happens on the
            // shared-memory path.
            float[] leftHand = getControllerSensorState(0, headInfo);
            float[] rightController = getControllerFixedSensorState(1);
            float[] rightHand = getControllerSensorState(1, headInfo);

            System.arraycopy(leftController, 0, infoData, 0, leftController.length);
            System.arraycopy(leftHand, 0, infoData, leftController.length, leftHand.length);
            System.arraycopy(rightController, 0, infoData, leftController.length + leftHand.length, rightController.length);
            System.arraycopy(rightHand, 0, infoData, leftController.length + leftHand.length + rightController.length, rightHand.length);

        }
        return infoData;
    }

    /**
     * Return controller distance
     * @return distance
     */
    public static float[] getControllerDistanceInfo(int channel) {
        // Three zeros when unbound or on failure.
        float[] xzDis = new float[]{0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return xzDis;
        }
        try {
            xzDis = msCVService.getControllerDistanceInfo(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return xzDis;
    }

    /**
     * get controller state
     *
     * @param channel (0 left, 1 right)
     * @return state
     */
    public static float[] getControllerFixedSensorState(int channel) {
        // Same zero-array fallback as getControllerSensorState; this is the state placed first in
        // each group by getControllerDataInfoBySharmem.
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getControllerFixedSensorState(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sensorState;
    }

    /**
     * @param channel 0 left,1 right
     * @return key states of the controller
     */
    public static int[] getControllerKeyEvent(int channel) {
        // Nine zeros when unbound; getControllerKeyEventUnityExt relies on this length for its
        // default.
        int keyInfo[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return keyInfo;
        }
        try {
            keyInfo = msCVService.getControllerKeyEvent(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return keyInfo;

    }


    /**
     * Row 0 is the left side and row 1 the right. lastKeyStates holds the raw key values from the
     * previous call; pressTimes holds the time of a pending press, with 0 meaning none. Both the
     * single and the double key-event methods update these rows, so polling the same side through
     * both in one update consumes the edges in the first call.
     */
    private static int[][] lastKeyStates = new int[2][13];
    private static long[][] pressTimes = new long[2][13];

    /**
     * Returns 67 ints for one controller: 13 keys × 5 columns, then the swipe code and the touch
     * area. It merges the standard and CV2 key arrays, thresholds index 7, derives down, up,
     * long-press and click flags against the previous call, and runs swipe detection.
     */
    public static int[] getControllerKeyEventUnityExt(int channel) {
        // Any channel other than 0 uses the right-side history.
        int side = 0;
        if (channel != 0)
            side = 1;

        // Nine zeros, matching getControllerKeyEvent, are used when unbound or if the call throws.
        int keyInfo[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                keyInfo = msCVService.getControllerKeyEvent(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The CV2 keys go after the standard keys; unbound, this adds four zeros for 9 + 4 = 13.
        int buttonsV2New[] = getCV2ControllerKeyEvent(channel);

        // The two arrays together must fit in 13 slots, otherwise arraycopy throws; if they total
        // fewer, the remaining slots stay 0.
        int[] keyInfoSum = new int[13];
        System.arraycopy(keyInfo, 0, keyInfoSum, 0, keyInfo.length);
        System.arraycopy(buttonsV2New, 0, keyInfoSum, keyInfo.length, buttonsV2New.length);
        // Remembered before keyInfo is replaced, so the last standard key index can be excluded
        // from edge detection below.
        int serviceKeyCount = keyInfo.length;
        keyInfo = keyInfoSum;
        // Index 7 is turned into a pressed flag: 200 becomes 1, while 170 or less becomes 0.
        if (keyInfo[7] > 170)
            keyInfo[7] = 1;
        else
            keyInfo[7] = 0;


        // Columns per key: 0 raw value, 1 down edge, 2 up edge, 3 long press, 4 click.
        int keyInfoEx[][] = new int[13][5];
        for (int i = 0; i < keyInfoEx.length; i++) {
            keyInfoEx[i][0] = keyInfo[i];
            // Indices 0 and 1 carry the touch coordinates and the last standard key is also passed
            // through raw; only the other keys get edge and timing flags.
            if (i != 0 && i != 1 && i != serviceKeyCount - 1) {
                // Edges are only detected between the values 0 and 1; a key reading 2, for
                // instance, never produces a down or up flag.
                keyInfoEx[i][1] = (lastKeyStates[side][i] == 0 && keyInfo[i] == 1) ? 1 : 0;//down
                keyInfoEx[i][2] = (lastKeyStates[side][i] == 1 && keyInfo[i] == 0) ? 1 : 0;//up

                // check long press
                if (keyInfoEx[i][1] == 1) pressTimes[side][i] = System.currentTimeMillis();
                // Example: a key reads 1 at t=1000 after 0, so the down flag is set and pressTimes
                // becomes 1000; nowTime is about the same, so no long press fires on that call.
                long nowTime = System.currentTimeMillis();

                // Released within 500 ms (say at t=1300): the click flag is set and the pending
                // press cleared. If a long press already cleared pressTimes, the release keeps
                // only the up flag and no click.
                if (keyInfoEx[i][2] == 1) {
                    if (nowTime - pressTimes[side][i] < 500 && pressTimes[side][i] != 0) {
                        //click
                        pressTimes[side][i] = 0;
                        keyInfoEx[i][4] = 1;
                    } else if (pressTimes[side][i] == 0) {
                        //long press up
                        keyInfoEx[i][2] = 1;
                        pressTimes[side][i] = 0;
                    }
                }

                // Still held at t=1500: 1500 − 1000 ≥ 500 sets the long-press flag once and clears
                // pressTimes, so it is not repeated while the key stays down.
                if (pressTimes[side][i] != 0 && nowTime - pressTimes[side][i] >= 500) {
                    //long press
                    keyInfoEx[i][3] = 1;
                    pressTimes[side][i] = 0;
                }
            }
        }

        // Saved after all flags are computed so the next call compares against this call's values.
        System.arraycopy(keyInfo, 0, lastKeyStates[side], 0, 13);
        int controller_swipe_event;
        // getType is itself a remote call on every poll; type 4 selects rocker detection on
        // helpers 0 and 1, anything else, including the fallback 3, the touchpad detection on
        // helpers 2 and 3.
        if (getType() == 4) {
            controller_swipe_event = getControllerSwipeEvent(keyInfo[0], keyInfo[1], side);
        } else {
            controller_swipe_event = getTouchSwipeEvent(keyInfo[0], keyInfo[1], side);
        }

        // Uses keyInfo[4] as the touch flag and the raw coordinates at indices 0 and 1.
        int controller_touch_area_even = getTouchArea(keyInfo[4], keyInfo[0], keyInfo[1]);

        // 13 × 5 + 2 = 67 entries, flattened row by row as key i, column j at i × 5 + j.
        int[] keyInfoExFiled = new int[keyInfoEx.length * keyInfoEx[0].length + 2];
        for (int i = 0; i < keyInfoEx.length; i++) {
            for (int j = 0; j < keyInfoEx[0].length; j++) {
                keyInfoExFiled[i * keyInfoEx[0].length + j] = keyInfoEx[i][j];
            }
        }

        // The swipe code goes to index 65 and the touch area to 66.
        keyInfoExFiled[keyInfoExFiled.length - 2] = controller_swipe_event;
        keyInfoExFiled[keyInfoExFiled.length - 1] = controller_touch_area_even;

        return keyInfoExFiled;
    }

    /**
     * Return controller 6dof Linear Velocity array
     * @return LinearVelocit
     */
    public static float[] getControllerLinearVelocity(int channel) {
        // Three zeros when unbound or on failure.
        float data[];
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get LinearVelocity cause CvService not binded.");
        } else {
            try {
                return msCVService.getControllerLinearVelocity(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        data = new float[]{0f, 0f, 0f};
        return data;
    }

    /**
     * -1 when unbound or when the remote call throws.
     */
    public static int getControllerOtaUpdateProgress() {
        if (msCVService != null && msIsBinded) {
            Log.d(TAG, "call client getControllerOtaUpdateProgress");
            try {
                return msCVService.getControllerOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1;
        } else {
            Log.d(TAG, "Can not getControllerOtaUpdateProgress cause CvService not binded.");
            return -1;
        }
    }

    /**
     * Seven zeros when unbound or on failure; used by getControllerDataInfoBySharmem's service
     * path.
     */
    public static float[] getControllerSensorState(int channel) {
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getControllerSensorState(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sensorState;
    }

    /**
     * Forwards headInfo to the service's getControllerSensorData; a null headInfo is passed
     * through.
     */
    public static float[] getControllerSensorState(int channel, float[] headInfo) {
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getControllerSensorData(channel, headInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sensorState;
    }

    /**
     * Order matters: the head data and render time are pushed first so that the following read
     * uses them.
     */
    public static float[] getControllerSensorState(int channel, float[] headInfo, float rendertime) {
        SetHeadDataAndPreTime(headInfo, rendertime);
        return getControllerSensorStateWithHeadDataAndPreTime(channel);
    }

    /**
     * Seven zeros when unbound.
     */
    public static float[] getControllerSensorStateWithHeadDataAndPreTime(int channel) {
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getControllerSensorStateWithHeadDataAndPreTime(channel);
        } catch (RemoteException e) {
            // A failed remote call falls back to getControllerSensorStateWithTransfer, which makes
            // a second remote call with its own zero fallback.
            sensorState = getControllerSensorStateWithTransfer(channel);
        }
        return sensorState;
    }

    /**
     * Seven zeros when unbound or on failure.
     */
    public static float[] getControllerSensorStateWithTransfer(int channel) {
        float[] sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        if (msCVService == null || !msIsBinded) {
            return sensorState;
        }
        try {
            sensorState = msCVService.getControllerSensorDataTransfer(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sensorState;
    }

    /**
     * Get controller pose state status
     *
     * @param channel 0 is left,1 is right.
     * @return pose state status
     */
    public static int getControllerSensorStatus(int channel) {
        // -1 when unbound or on failure.
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getCtrlerPoseStateStatus(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1;
        } else {
            Log.d(TAG, "Can not get CtrlerPoseStateStatus cause CvService not binded.");
            return -1;
        }
    }

    /**
     * Get controller pose state status by shared memory.
     *
     * @param channel 0 is left,1 is right.
     * @return pose state status
     */
    public static int getControllerSensorStatusBySharmem(int channel) {
        // With useSharmem set, channel 0 reads the int at offset 72 and channel 1 the int at 584
        // (72 + 512); other channels, or an unbound service, give -1.
        int calibrateStatus = -1;
        if (msCVService != null && msIsBinded && useSharmem) {
            // This path reads shareMemBuffer without a null check, so it relies on the buffer
            // being mapped whenever useSharmem is set; a null buffer would throw
            // NullPointerException.
            if (channel == 0)
                calibrateStatus = shareMemBuffer.getInt(72);
            else if (channel == 1)
                calibrateStatus = shareMemBuffer.getInt(584);
            else
                calibrateStatus = -1;
        } else if (msCVService != null && msIsBinded && !useSharmem) {
            try {
                calibrateStatus = msCVService.getCtrlerPoseStateStatus(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return calibrateStatus;
    }

    /**
     * Requests the controller hardware sn.
     * @param channel 0 left, 1 right.
     */
    public static void getControllerSnCode(int channel) {
        // Only issues the request; nothing is returned to the caller.
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getControllerSnCode(" + channel + ")");
            msCVService.getControllerSn(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detects rocker gestures on the helper at side. While touched, a position at an edge (y ≥ 225
     * → 4, y ≤ 30 → 3, x ≥ 225 → 1, x ≤ 30 → 2) is recorded and a repeat code is returned
     * periodically; on release, the recorded direction is returned if the hold lasted 500 ms or
     * less.
     */
    public static int getControllerSwipeEvent(int x, int y, int side) {
        Position pos = new Position(x, y, 1);
        swipeHelpers[side].touchPosition = pos;
        if (!swipeHelpers[side].touchPosition.isZeroValue()) {
            if (!swipeHelpers[side].touchClock) {
                swipeHelpers[side].startTime = System.currentTimeMillis();
                swipeHelpers[side].touchDownPosition = swipeHelpers[side].touchPosition;
                swipeHelpers[side].touchClock = true;
            }
            swipeHelpers[side].touchUpPosition = swipeHelpers[side].touchPosition;

            // y is tested before x, so a corner such as (240,240) records 4.
            if (swipeHelpers[side].touchUpPosition.y >= 225) {
                swipeHelpers[side].swipeDirectionState = 4;
                swipeHelpers[side].rockerState = true;
            } else if (swipeHelpers[side].touchUpPosition.y <= 30) {
                swipeHelpers[side].swipeDirectionState = 3;
                swipeHelpers[side].rockerState = true;
            } else if (swipeHelpers[side].touchUpPosition.x >= 225) {
                swipeHelpers[side].swipeDirectionState = 1;
                swipeHelpers[side].rockerState = true;
            } else if (swipeHelpers[side].touchUpPosition.x <= 30) {
                swipeHelpers[side].swipeDirectionState = 2;
                swipeHelpers[side].rockerState = true;
            } else {
                // Once an edge has set rockerState, returning to the middle keeps the last
                // direction. Example: touch at (128,240) records 4; moving back to (128,128) and
                // releasing within 500 ms still returns 4.
                if (!swipeHelpers[side].rockerState) {
                    swipeHelpers[side].swipeDirectionState = 0;
                }
            }

            // rtime drops by 0.015 per touched call; from 0.5 it needs 34 calls to reach zero or
            // below (0.5 − 34 × 0.015 = −0.01), after which the edge code is returned once and the
            // countdown restarts at 0.5.
            swipeHelpers[side].rtime = (float) (swipeHelpers[side].rtime - 0.015);
            if (swipeHelpers[side].rtime <= 0) {
                swipeHelpers[side].rtime = 0.5f;
                if (swipeHelpers[side].touchUpPosition.y >= 225) {
                    return 4;
                } else if (swipeHelpers[side].touchUpPosition.y <= 30) {
                    return 3;
                } else if (swipeHelpers[side].touchUpPosition.x >= 225) {
                    return 1;
                } else if (swipeHelpers[side].touchUpPosition.x <= 30) {
                    return 2;
                }
            }
            // Touched calls return 0 except when the countdown fires while the position is at an
            // edge.
            return 0;
        } else {
            swipeHelpers[side].endTime = System.currentTimeMillis();
            int direction = 0;
            // Holds longer than 500 ms, or a stored down position that reads as zero, report 0 on
            // release.
            if (swipeHelpers[side].endTime - swipeHelpers[side].startTime > 500 || swipeHelpers[side].touchDownPosition.isZeroValue()) {
                direction = 0;
            } else {
                direction = swipeHelpers[side].swipeDirectionState;
            }
            // Reset on every release so the next touch starts a new gesture.
            swipeHelpers[side].reset();
            return direction;
        }
    }

    /**
     * Only triggers the query; nothing is returned here.
     */
    public static void getControllerUniqueID() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getControllerUniqueID cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getControllerUniqueID");
            msCVService.queryUniqueIdentifier();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only triggers the query on the service; failures are logged.
     */
    public static void getControllerVersionAndSN(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getControllerVersionAndSN cause CvService not binded.");
            return;
        }
        try {

            Log.d(TAG, "call client getControllerVersionAndSN");
            msCVService.queryControllerVersionSN(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request only; no value reaches the caller.
     */
    public static void getDeviceBleMac(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getDeviceBleMac cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getDeviceBleMac(" + channel + ")");
            msCVService.getDeviceBleMac(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request only; no value reaches the caller.
     */
    public static void getDeviceVersion(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getDeviceVersion cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getDeviceVersion(" + channel + ")");
            msCVService.getDeviceVersion(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 134 ints, 67 per controller, in the layout of getControllerKeyEventUnityExt. With
     * useSharmem it reads 13 keys per side from shareMemBuffer and runs the same edge, timing and
     * swipe logic inline; otherwise it calls getControllerKeyEventUnityExt for channels 0 and 1
     * and joins the results.
     */
    public static int[] getDoubleControllerKeyEventUnityExtBySharmem() {
        int keyInfo[] = null;
        int keyInfoEx[][] = null;
        // 2 × 67 = 134; the left side occupies 0 to 66 and the right side 67 to 133.
        int[] keyInfoExFiled = new int[134];


        if (useSharmem) {
            // Thirteen zeros, kept as they are when unbound or when the buffer is null.
            keyInfo = new int[13];
            if (msCVService == null || !msIsBinded) {
            } else {
                if (shareMemBuffer != null) {
                    // Left keys come from consecutive ints at offsets 104 to 144, skipping indices
                    // 5 and 6.
                    keyInfo[0] = shareMemBuffer.getInt(104);
                    keyInfo[1] = shareMemBuffer.getInt(108);
                    keyInfo[2] = shareMemBuffer.getInt(112);
                    keyInfo[3] = shareMemBuffer.getInt(116);
                    keyInfo[4] = shareMemBuffer.getInt(120);
                    // Indices 5 and 6 are always 0 on this path.
                    keyInfo[5] = 0;
                    keyInfo[6] = 0;
                    keyInfo[7] = shareMemBuffer.getInt(124);
                    keyInfo[8] = shareMemBuffer.getInt(128);
                    keyInfo[9] = shareMemBuffer.getInt(132);
                    keyInfo[10] = shareMemBuffer.getInt(136);
                    keyInfo[11] = shareMemBuffer.getInt(140);
                    keyInfo[12] = shareMemBuffer.getInt(144);
                }
            }
            // Same threshold as the single method: above 170 becomes 1, otherwise 0.
            if (keyInfo[7] > 170)
                keyInfo[7] = 1;
            else
                keyInfo[7] = 0;

            keyInfoEx = new int[13][5];
            for (int i = 0; i < keyInfoEx.length; i++) {
                keyInfoEx[i][0] = keyInfo[i];
                // 13 − 5 = 8, so index 8 is passed through raw, matching the last of nine standard
                // keys in the single method.
                if (i != 0 && i != 1 && i != keyInfo.length - 5) {
                    // Uses row 0 of the shared history, the same row getControllerKeyEventUnityExt
                    // uses for channel 0.
                    keyInfoEx[i][1] = (lastKeyStates[0][i] == 0 && keyInfo[i] == 1) ? 1 : 0;//down
                    keyInfoEx[i][2] = (lastKeyStates[0][i] == 1 && keyInfo[i] == 0) ? 1 : 0;//up

                    // check long press
                    if (keyInfoEx[i][1] == 1) pressTimes[0][i] = System.currentTimeMillis();
                    long nowTime = System.currentTimeMillis();

                    if (keyInfoEx[i][2] == 1) {
                        if (nowTime - pressTimes[0][i] < 500 && pressTimes[0][i] != 0) {
                            //click
                            pressTimes[0][i] = 0;
                            keyInfoEx[i][4] = 1;
                        } else if (pressTimes[0][i] == 0) {
                            //long press up
                            keyInfoEx[i][2] = 1;
                            pressTimes[0][i] = 0;
                        }
                    }

                    if (pressTimes[0][i] != 0 && nowTime - pressTimes[0][i] >= 500) {
                        //long press
                        keyInfoEx[i][3] = 1;
                        pressTimes[0][i] = 0;
                    }
                }
            }

            // Left history saved before the right side overwrites keyInfo.
            System.arraycopy(keyInfo, 0, lastKeyStates[0], 0, 13);
            int controller_90_swipe_event;
            // Uses the controllerType field rather than asking the service, unlike the single
            // method.
            if (controllerType == 4) {
                controller_90_swipe_event = getControllerSwipeEvent(keyInfo[0], keyInfo[1], 0);
            } else {
                controller_90_swipe_event = getTouchSwipeEvent(keyInfo[0], keyInfo[1], 0);
            }

            int controller_touch_area_even = getTouchArea(keyInfo[4], keyInfo[0], keyInfo[1]);
            for (int i = 0; i < keyInfoEx.length; i++) {
                for (int j = 0; j < keyInfoEx[0].length; j++) {
                    keyInfoExFiled[i * keyInfoEx[0].length + j] = keyInfoEx[i][j];
                }
            }
            // 13 × 5 = 65, so the left swipe code and touch area follow the 65 flattened flags.
            keyInfoExFiled[65] = controller_90_swipe_event;
            keyInfoExFiled[66] = controller_touch_area_even;

            if (msCVService == null || !msIsBinded) {
            } else {
                if (shareMemBuffer != null) {
                    // Right keys use the left offsets plus 512: 104 + 512 = 616 through 144 + 512
                    // = 656.
                    keyInfo[0] = shareMemBuffer.getInt(616);
                    keyInfo[1] = shareMemBuffer.getInt(620);
                    keyInfo[2] = shareMemBuffer.getInt(624);
                    keyInfo[3] = shareMemBuffer.getInt(628);
                    keyInfo[4] = shareMemBuffer.getInt(632);
                    keyInfo[5] = 0;
                    keyInfo[6] = 0;
                    keyInfo[7] = shareMemBuffer.getInt(636);
                    keyInfo[8] = shareMemBuffer.getInt(640);
                    keyInfo[9] = shareMemBuffer.getInt(644);
                    keyInfo[10] = shareMemBuffer.getInt(648);
                    keyInfo[11] = shareMemBuffer.getInt(652);
                    keyInfo[12] = shareMemBuffer.getInt(656);
                }
            }
            if (keyInfo[7] > 170)
                keyInfo[7] = 1;
            else
                keyInfo[7] = 0;
            keyInfoEx = new int[13][5];
            for (int i = 0; i < keyInfoEx.length; i++) {
                keyInfoEx[i][0] = keyInfo[i];
                if (i != 0 && i != 1 && i != keyInfo.length - 5) {
                    keyInfoEx[i][1] = (lastKeyStates[1][i] == 0 && keyInfo[i] == 1) ? 1 : 0;//down
                    keyInfoEx[i][2] = (lastKeyStates[1][i] == 1 && keyInfo[i] == 0) ? 1 : 0;//up

                    // check long press
                    if (keyInfoEx[i][1] == 1) pressTimes[1][i] = System.currentTimeMillis();
                    long nowTime = System.currentTimeMillis();

                    if (keyInfoEx[i][2] == 1) {
                        if (nowTime - pressTimes[1][i] < 500 && pressTimes[1][i] != 0) {
                            //click
                            pressTimes[1][i] = 0;
                            keyInfoEx[i][4] = 1;
                        } else if (pressTimes[1][i] == 0) {
                            //long press up
                            keyInfoEx[i][2] = 1;
                            pressTimes[1][i] = 0;
                        }
                    }

                    if (pressTimes[1][i] != 0 && nowTime - pressTimes[1][i] >= 500) {
                        //long press
                        keyInfoEx[i][3] = 1;
                        pressTimes[1][i] = 0;
                    }
                }
            }
            System.arraycopy(keyInfo, 0, lastKeyStates[1], 0, 13);
            int controller_90_swipe_event_1;
            if (controllerType == 4) {
                controller_90_swipe_event_1 = getControllerSwipeEvent(keyInfo[0], keyInfo[1], 1);
            } else {
                controller_90_swipe_event_1 = getTouchSwipeEvent(keyInfo[0], keyInfo[1], 1);
            }

            int controller_touch_area_even_1 = getTouchArea(keyInfo[4], keyInfo[0], keyInfo[1]);
            for (int i = 0; i < keyInfoEx.length; i++) {
                for (int j = 0; j < keyInfoEx[0].length; j++) {
                    // Right flags are shifted by 67, filling indices 67 to 131.
                    keyInfoExFiled[i * keyInfoEx[0].length + j + 67] = keyInfoEx[i][j];
                }
            }
            // 67 + 65 = 132 and 133 hold the right swipe code and touch area.
            keyInfoExFiled[132] = controller_90_swipe_event_1;
            keyInfoExFiled[133] = controller_touch_area_even_1;


        } else {
            // Each call returns 67 ints when the standard and CV2 arrays fit the 13-key layout, so
            // together they fill all 134 slots.
            int[] leftController = getControllerKeyEventUnityExt(0);
            int[] rightController = getControllerKeyEventUnityExt(1);

            System.arraycopy(leftController, 0, keyInfoExFiled, 0, leftController.length);
            System.arraycopy(rightController, 0, keyInfoExFiled, leftController.length, rightController.length);
        }


        return keyInfoExFiled;
    }

    /**
     * get controller be selected as the main device
     *
     * @return controller channel, -1 if it can not be read
     */
    public static int getMainControllerIndex() {
        // -1 when unbound or when the remote call throws.
        int result = -1;
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getMainControllerIndex cause CvService not binded.");
        } else {
            try {
                result = msCVService.getMainControllerSerialNum();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Request only; failures are logged.
     */
    public static void getNDIVersion(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getNDIVersion cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getNDIVersion(" + channel + ")");
            msCVService.getNDIVersion(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when unbound or on failure.
     */
    public static int getStationOtaUpdateProgress() {
        if (msCVService != null && msIsBinded) {
            Log.d(TAG, "call client getStationOtaUpdateProgress");
            try {
                return msCVService.getStationOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1;
        } else {
            Log.d(TAG, "Can not getStationOtaUpdateProgress cause CvService not binded.");
            return -1;
        }
    }

    /**
     * -1 when unbound or on failure.
     */
    public static int getStationPairState() {
        if (msCVService != null && msIsBinded) {
            Log.d(TAG, "call client getStationPairState");
            try {
                return msCVService.getStationPairState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1;
        } else {
            Log.d(TAG, "Can not getStationPairState cause CvService not binded.");
            return -1;
        }
    }

    /**
     * Request only; nothing is returned to the caller.
     */
    public static void getStationWhiteListNumber() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not getStationWhiteListNumber cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client getStationWhiteListNumber");
            msCVService.getStationWhiteListNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 3 when unbound or when the call throws anything, since this catch takes any
     * Exception rather than just RemoteException.
     */
    public static int getType() {
        int type = 3;
        if (msCVService != null && msIsBinded) {
            try {
                type = msCVService.getType();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Forwards to the service's interruptPairMode; failures are logged.
     */
    public static void interruptStationPairMode() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not interruptStationPairMode cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client interruptStationPairMode");
            msCVService.interruptPairMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false when unbound or on failure, so false also covers the unknown case.
     */
    public static boolean isChargeing(int channel) {
        if (msCVService == null || !msIsBinded) {
            return false;
        }
        try {
            Log.d(TAG, "call client isChargeing(" + channel + ")");
            return msCVService.isChargeing(channel);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return true is there is a controller service, otherwise false.
     */
    public static boolean isControllerServiceExisted(final Context context) {
        // Checks that the service package is installed, not that it is running or bound.
        return isPackageInstalled(context, CONTROLLER_SERVICE_PACKAGE_NAME);
    }

    public static boolean isEnbleTrigger() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not get isEnbleTrigger cause CvService not binded.");
            return false;
        } else {
            try {
                return msCVService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Scans the running services for one whose class and package both match; it does not bind or
     * check msIsBinded.
     */
    public static boolean isServiceExisted(Context context, String serviceName, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list returns false before the loop.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        // match serviceName
        // and packageName
        for (int i = 0; i < serviceList.size(); i++) {
            // Both names must match exactly; the first match ends the scan.
            if (serviceList.get(i).service.getClassName().equals(serviceName)
                    && serviceList.get(i).service.getPackageName().equals(packageName)) {
                Log.d(TAG, "Controller Service Class Name=" + serviceList.get(i).service.getClassName());
                Log.d(TAG, "Controller Service Package Name=" + serviceList.get(i).service.getPackageName());
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the controller service whether the home key is enabled.
     */
    public static void setIsEnbleHomeKey(boolean enable) {
        // Does nothing, without logging, when unbound.
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                msCVService.setIsEnbleHomeKey(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null clears it.
     */
    public static void registerBindCallback(BindControllerCallback callback) {
        bindCallback = callback;
        Log.i(TAG, "register bind callback");
    }

    /**
     * -1 when unbound or on failure.
     */
    public static int resetChannel() {
        int result = -1;
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                result = msCVService.resetChannel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Resets the sensor on the given channel; failures are logged.
     */
    public static void resetControllerSensorState(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not reset cause CvService not binded.");
            return;
        }
        try {
            msCVService.resetControllerSensor(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's resetHeadSensorForController; failures are logged.
     */
    public static void resetHeadSensorForController() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
            return;
        }
        try {
            msCVService.resetHeadSensorForController();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's resetStationPower; failures are logged.
     */
    public static void resetStationPower() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not ResetStationPower cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client ResetStationPower");
            msCVService.resetStationPower();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when unbound or on failure; otherwise the service's result.
     */
    public static int setAllControllerChannel(int channel, int channelNumber) {
        int result = -1;
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                result = msCVService.setAllControllerChannel(channel, channelNumber);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same contract as setAllControllerChannel for a single controller.
     */
    public static int setControllerChannel(int channel, int channelNumber) {
        int result = -1;
        if (msCVService == null || !msIsBinded) {
        } else {
            try {
                result = msCVService.setControllerChannel(channel, channelNumber);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Forwards to the service's setControllerShutdown; failures are logged.
     */
    public static void setControllerShutdown(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setControllerShutdown cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client setControllerShutdown(" + channel + ")");
            msCVService.setControllerShutdown(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's setControllerUnbind; failures are logged.
     */
    public static void setControllerUnbind(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setControllerUnbind cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client setControllerUnbind(" + channel + ")");
            msCVService.setControllerUnbind(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the name for later use; no service call is made.
     */
    public static void setGameObjectCallback(String name) {
        gameObjectName = name;
        Log.d(TAG, "unityObjectName = " + gameObjectName);
    }

    /**
     * set the controller to be main controller
     *
     * @param index controller serial number
     */
    public static void setMainController(int index) {
        // Nothing is returned, so the caller cannot tell whether the change was applied.
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setMainController cause CvService not binded.");
        } else {
            try {
                msCVService.setMainControllerSerialNum(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frequency is passed through without range checks.
     */
    public static void setRFFixedFrequency(int frequency) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setRFFixedFrequency cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client setRFFixedFrequency");
            msCVService.setRFFixedFrequency(frequency);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's setStationRestart; failures are logged.
     */
    public static void setStationRestart() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setStationRestart cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client setStationRestart");
            msCVService.setStationRestart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches any Exception, so runtime errors from the proxy are logged as well as remote
     * failures.
     */
    public static void setUnityVersion(String version) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not setUnityVersion cause CvService not binded.");
            return;
        }
        try {
            msCVService.setUnityVersion(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the measurement on the given channel; failures are logged.
     */
    public static void startBlePacketLossRate(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startBlePacketLossRate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client startBlePacketLossRate(" + channel + ")");
            msCVService.startBlePacketLossRate(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file path is passed to the service as given; no existence check happens here.
     */
    public static void startCV2ControllerOtaUpdate(int channel, int type, String ota_file_path) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startCV2ControllerOtaUpdate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client startCV2ControllerOtaUpdate(" + channel + "," + type + ")");
            msCVService.startCV2ControllerOtaUpdate(channel, type, ota_file_path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's startPairingMode; failures are logged.
     */
    public static void startCV2PairingMode(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startParingMode cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client startParingMode");
            msCVService.startPairingMode(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is forwarded unchecked; failures are logged.
     */
    public static void startCV2StationOtaUpdate(String ota_file_path) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startCV2StationOtaUpdate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG, "call client startCV2StationOtaUpdate");
            msCVService.startCV2StationOtaUpdate(ota_file_path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's startControllerOtaUpdate; failures are logged.
     */
    public static void startControllerOtaUpdate(int channel, int type) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startControllerOtaUpdate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client startControllerOtaUpdate("+channel +"," + type +")");
            msCVService.startControllerOtaUpdate(channel, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's startCVControllerThread; failures are logged.
     */
    public static void startControllerThread(int channel, int type) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startControllerThread cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client startControllerThread("+channel +"," + type +")");

            msCVService.startCVControllerThread(channel, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the home activity through mContext, so bindControllerService or
     * unbindControllerService must have stored a context first, or this throws
     * NullPointerException.
     */
    public static void startLauncher() {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because mContext may not be an Activity; RESET_TASK_IF_NEEDED brings
        // the home task to its root state.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // A copy of the home intent carries the FROM_HOME_KEY extra, leaving homeIntent unchanged.
        Intent intent = new Intent(homeIntent);
        intent.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(intent);
    }

    /**
     * Forwards to the service's startStationOtaUpdate; failures are logged.
     */
    public static void startStationOtaUpdate() {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not startStationOtaUpdate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client startStationOtaUpdate");
            msCVService.startStationOtaUpdate();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the measurement started by startBlePacketLossRate for the same channel.
     */
    public static void stopBlePacketLossRate(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not stopBlePacketLossRate cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client stopBlePacketLossRate("+channel +")");
            msCVService.stopBlePacketLossRate(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's stopPairingMode; failures are logged.
     */
    public static void stopCV2PairingMode(int channel) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not stopParingMode cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client stopParingMode");
            msCVService.stopPairingMode(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the service's stopCVControllerThread; failures are logged.
     */
    public static void stopControllerThread(int channel, int type) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not stopControllerThread cause CvService not binded.");
            return;
        }
        try {
            Log.d(TAG,  "call client stopControllerThread("+channel +"," + type +")");

            msCVService.stopCVControllerThread(channel, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared memory counts as supported only when the buffer is mapped, the service is bound and
     * the service itself reports support; any failure yields false.
     */
    public static boolean supportSharmem() {
        if(shareMemBuffer == null){
            Log.d(TAG, "sharMemBuff is null ,don't support sharmem");
            return false;
        }

        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not supportSharmem cause CvService not binded.");
            return false;
        } else {
            try {
                boolean ability = msCVService.supportSharmem();
                Log.d(TAG, "sharMemBuff ablity is "+ability);
                return ability;

            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Lowers the music stream by one step per call; FLAG_PLAY_SOUND plays the volume feedback
     * sound.
     */
    public static void turnDownVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            // Only the first context given is used to create the cached manager.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }

    }

    /**
     * Raises the music stream by one step per call, with the same lazy AudioManager setup as
     * turnDownVolume.
     */
    public static void turnUpVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_PLAY_SOUND);

        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * to unbind controller service, this function must be called
     * after the using of controller finished. e.g onStop() in activity
     */
    public static void unbindControllerService(Context context) {
        // The context is stored even when nothing is unbound.
        mContext = context;
        if (msIsBinded){
            // Unbinding only happens while msIsBinded is true, so a second call does not reach
            // unbindService with a connection that is no longer registered.
            context.unbindService(serviceConnection);
            // msCVService is left as it is; the cleared flag alone makes every guard fail from
            // here on.
            msIsBinded = false;
            Log.d(TAG, "Bind CVControllerAIDLService.");

        } else {
            Log.d(TAG, "CVControllerAIDLService already unbinded.");
        }
    }

    /**
     * Passes strength, channel and duration unchanged; no return value reports the outcome.
     */
    public static void vibrateCV2ControllerStrength(float strength, int channel, int duration) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not vibrateCV2ControllerStrength cause CvService not binded.");
        } else {
            try {
                msCVService.vibrateCV2ControllerStrength(strength, channel, duration);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as vibrateCV2ControllerStrength without a strength argument; failures are logged.
     */
    public static void vibrateControllerStrength(int channel, int duration) {
        if (msCVService == null || !msIsBinded) {
            Log.d(TAG, "Can not vibrateControllerStrength cause CvService not binded.");
        } else {
            try {
                msCVService.vibrateControllerStrength(channel, duration);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
