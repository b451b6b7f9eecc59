// Stand-in for the controller service, which on a headset runs in the controller app. Its binder
// answers with the per-channel controller state that its user sets, and records every call it
// receives. Unset values are a resting controller's zeros.
package com.quasavex.picovrlib.cvcontrollerlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CVControllerService extends Service {
    private final ControllerBinder binder = new ControllerBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class ControllerBinder extends CVControllerAIDLService.Stub {
        private static final int NO_CHANNEL = -1;
        private final Map<String, Object> answers = new ConcurrentHashMap<>();
        private final Set<String> failing = ConcurrentHashMap.newKeySet();
        /** Each call as "method[arguments]", in order. */
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());

        /** Sets what method answers for channel: an int[], float[], Integer, Long or Boolean. */
        public void set(String method, int channel, Object value) {
            answers.put(method + "#" + channel, value);
        }

        /** Sets the answer of a method that takes no channel. */
        public void set(String method, Object value) {
            set(method, NO_CHANNEL, value);
        }

        /** From now on, method throws RemoteException, as a dead service does. */
        public void fail(String method) {
            failing.add(method);
        }

        @SuppressWarnings("unchecked")
        private <T> T answer(String method, int channel, T rest, Object... args) throws RemoteException {
            received.add(method + Arrays.deepToString(args));
            if (failing.contains(method)) {
                throw new RemoteException(method + " failed");
            }
            Object value = answers.getOrDefault(method + "#" + channel, rest);
            if (value instanceof int[]) {
                return (T) ((int[]) value).clone();
            }
            if (value instanceof float[]) {
                return (T) ((float[]) value).clone();
            }
            return (T) value;
        }

        private float[] floats(String method, int channel, int size) throws RemoteException {
            return answer(method, channel, new float[size], channel);
        }

        private int number(String method, int channel, Object... args) throws RemoteException {
            return answer(method, channel, 0, args);
        }

        private void command(String method, Object... args) throws RemoteException {
            answer(method, NO_CHANNEL, null, args);
        }

        @Override public int GetControllerDofAbilityState(int channel) throws RemoteException { return number("GetControllerDofAbilityState", channel, channel); }
        @Override public void SetCenterTransfer(float[] transfer, float[] center, int bindCtrlState) throws RemoteException { command("SetCenterTransfer", transfer, center, bindCtrlState); }
        @Override public void SetHeadDataAndPreTime(float[] headInfo, float rendertime) throws RemoteException { command("SetHeadDataAndPreTime", headInfo, rendertime); }
        @Override public void enterPairMode(int channel) throws RemoteException { command("enterPairMode", channel); }
        @Override public void enterUSBPairMode(String mac1, String mac2) throws RemoteException { command("enterUSBPairMode", mac1, mac2); }
        @Override public int getCV2ControllerConnectionState(int channel) throws RemoteException { return number("getCV2ControllerConnectionState", channel, channel); }
        @Override public int[] getCV2ControllerKeyEvent(int channel) throws RemoteException { return answer("getCV2ControllerKeyEvent", channel, new int[4], channel); }
        @Override public float[] getController6dofPose(int channel) throws RemoteException { return floats("getController6dofPose", channel, 7); }
        @Override public long getController6dofPoseTime(int channel) throws RemoteException { return answer("getController6dofPoseTime", channel, 0L, channel); }
        @Override public float[] getControllerAcceleration(int channel) throws RemoteException { return floats("getControllerAcceleration", channel, 3); }
        @Override public float[] getControllerAngularVelocity(int channel) throws RemoteException { return floats("getControllerAngularVelocity", channel, 3); }
        @Override public int getControllerBindingState(int channel) throws RemoteException { return number("getControllerBindingState", channel, channel); }
        @Override public int getControllerConnectionState(int channel) throws RemoteException { return number("getControllerConnectionState", channel, channel); }
        @Override public float[] getControllerDistanceInfo(int channel) throws RemoteException { return floats("getControllerDistanceInfo", channel, 3); }
        @Override public float[] getControllerFixedSensorState(int channel) throws RemoteException { return floats("getControllerFixedSensorState", channel, 7); }
        @Override public int[] getControllerKeyEvent(int channel) throws RemoteException { return answer("getControllerKeyEvent", channel, new int[9], channel); }
        @Override public float[] getControllerLinearVelocity(int channel) throws RemoteException { return floats("getControllerLinearVelocity", channel, 3); }
        @Override public int getControllerOtaUpdateProgress() throws RemoteException { return number("getControllerOtaUpdateProgress", NO_CHANNEL); }
        @Override public float[] getControllerSensorData(int channel, float[] headInfo) throws RemoteException { return answer("getControllerSensorData", channel, new float[7], channel, headInfo); }
        @Override public float[] getControllerSensorDataTransfer(int channel) throws RemoteException { return floats("getControllerSensorDataTransfer", channel, 7); }
        @Override public float[] getControllerSensorState(int channel) throws RemoteException { return floats("getControllerSensorState", channel, 7); }
        @Override public float[] getControllerSensorStateWithHeadDataAndPreTime(int channel) throws RemoteException { return floats("getControllerSensorStateWithHeadDataAndPreTime", channel, 7); }
        @Override public void getControllerSn(int channel) throws RemoteException { command("getControllerSn", channel); }
        @Override public int getCtrChannel(int channel) throws RemoteException { return number("getCtrChannel", channel, channel); }
        @Override public int getCtrlerPoseStateStatus(int channel) throws RemoteException { return number("getCtrlerPoseStateStatus", channel, channel); }
        @Override public void getDeviceBleMac(int channel) throws RemoteException { command("getDeviceBleMac", channel); }
        @Override public void getDeviceVersion(int channel) throws RemoteException { command("getDeviceVersion", channel); }
        @Override public int getMainControllerSerialNum() throws RemoteException { return number("getMainControllerSerialNum", NO_CHANNEL); }
        @Override public void getNDIVersion(int channel) throws RemoteException { command("getNDIVersion", channel); }
        @Override public int getStationOtaUpdateProgress() throws RemoteException { return number("getStationOtaUpdateProgress", NO_CHANNEL); }
        @Override public int getStationPairState() throws RemoteException { return number("getStationPairState", NO_CHANNEL); }
        @Override public void getStationWhiteListNumber() throws RemoteException { command("getStationWhiteListNumber"); }
        @Override public int getType() throws RemoteException { return number("getType", NO_CHANNEL); }
        @Override public void interruptPairMode() throws RemoteException { command("interruptPairMode"); }
        @Override public boolean isChargeing(int channel) throws RemoteException { return answer("isChargeing", channel, false, channel); }
        @Override public boolean isEnbleTrigger() throws RemoteException { return answer("isEnbleTrigger", NO_CHANNEL, false); }
        @Override public void queryControllerVersionSN(int channel) throws RemoteException { command("queryControllerVersionSN", channel); }
        @Override public void queryUniqueIdentifier() throws RemoteException { command("queryUniqueIdentifier"); }
        @Override public int resetChannel() throws RemoteException { return number("resetChannel", NO_CHANNEL); }
        @Override public void resetControllerSensor(int channel) throws RemoteException { command("resetControllerSensor", channel); }
        @Override public void resetHeadSensorForController() throws RemoteException { command("resetHeadSensorForController"); }
        @Override public void resetStationPower() throws RemoteException { command("resetStationPower"); }
        @Override public int setAllControllerChannel(int channel, int channelNumber) throws RemoteException { return number("setAllControllerChannel", channel, channel, channelNumber); }
        @Override public int setControllerChannel(int channel, int channelNumber) throws RemoteException { return number("setControllerChannel", channel, channel, channelNumber); }
        @Override public void setControllerShutdown(int channel) throws RemoteException { command("setControllerShutdown", channel); }
        @Override public void setControllerUnbind(int channel) throws RemoteException { command("setControllerUnbind", channel); }
        @Override public void setIsEnbleHomeKey(boolean enable) throws RemoteException { command("setIsEnbleHomeKey", enable); }
        @Override public void setMainControllerSerialNum(int index) throws RemoteException { command("setMainControllerSerialNum", index); }
        @Override public void setRFFixedFrequency(int frequency) throws RemoteException { command("setRFFixedFrequency", frequency); }
        @Override public void setStationRestart() throws RemoteException { command("setStationRestart"); }
        @Override public void setUnityVersion(String version) throws RemoteException { command("setUnityVersion", version); }
        @Override public void startBlePacketLossRate(int channel) throws RemoteException { command("startBlePacketLossRate", channel); }
        @Override public void startCV2ControllerOtaUpdate(int channel, int type, String otaFilePath) throws RemoteException { command("startCV2ControllerOtaUpdate", channel, type, otaFilePath); }
        @Override public void startCV2StationOtaUpdate(String otaFilePath) throws RemoteException { command("startCV2StationOtaUpdate", otaFilePath); }
        @Override public void startCVControllerThread(int channel, int type) throws RemoteException { command("startCVControllerThread", channel, type); }
        @Override public void startControllerOtaUpdate(int channel, int type) throws RemoteException { command("startControllerOtaUpdate", channel, type); }
        @Override public void startPairingMode(int channel) throws RemoteException { command("startPairingMode", channel); }
        @Override public void startStationOtaUpdate() throws RemoteException { command("startStationOtaUpdate"); }
        @Override public void stopBlePacketLossRate(int channel) throws RemoteException { command("stopBlePacketLossRate", channel); }
        @Override public void stopCVControllerThread(int channel, int type) throws RemoteException { command("stopCVControllerThread", channel, type); }
        @Override public void stopPairingMode(int channel) throws RemoteException { command("stopPairingMode", channel); }
        @Override public boolean supportSharmem() throws RemoteException { return answer("supportSharmem", NO_CHANNEL, false); }
        @Override public void vibrateCV2ControllerStrength(float strength, int channel, int duration) throws RemoteException { command("vibrateCV2ControllerStrength", strength, channel, duration); }
        @Override public void vibrateControllerStrength(int channel, int duration) throws RemoteException { command("vibrateControllerStrength", channel, duration); }
    }
}
