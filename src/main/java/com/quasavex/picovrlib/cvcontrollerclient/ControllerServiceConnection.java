/*
 * On connect it stores the service interface, marks the client bound, maps shared memory, asks the
 * service about shared-memory support and controller type, and only then tells listeners. On
 * disconnect it clears the bound flag and tells them. Everything it writes lives in
 * ControllerClient's static fields, which the client's wrappers read.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;
import com.unity3d.player.UnityPlayer;

/**
 * The connection that ControllerClient.bindControllerService binds with. It fills the client's
 * service state and tells the bind callback, the Unity game object and the broadcast receivers.
 */
class ControllerServiceConnection implements ServiceConnection {
    static final String UNITY_BIND_METHOD = "BindCallBack";

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ControllerClient.msCVService = CVControllerAIDLService.Stub.asInterface(binder);
        ControllerClient.msIsBinded = true;
        // The mapping is needed before supportSharmem, which checks it.
        ControllerClient.shareMemBuffer = ControllerClient.mapShareMemory();
        ControllerClient.useSharmem = ControllerClient.supportSharmem();
        // The type is read once per connection and kept in controllerType.
        ControllerClient.controllerType = ControllerClient.getType();
        Log.d(ControllerClient.TAG, "CVControllerAIDLService connected, useSharmem = " + ControllerClient.useSharmem);
        // Listeners are told last, so a callback that reads ControllerClient already sees the
        // filled state.
        notifyBindState(true, ControllerClient.ACION_CONTROLLER_SERVICE_BINDED);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; msCVService, the mapping and the cached type keep their
        // last values.
        ControllerClient.msIsBinded = false;
        Log.d(ControllerClient.TAG, "CVControllerAIDLService disconnected");
        notifyBindState(false, ControllerClient.ACION_CONTROLLER_SERVICE_UNBINDED);
    }

    /**
     * Tells three listeners in a fixed order: the registered callback, then the Unity game object
     * when a non-empty name is set, then a broadcast of the given action when a context is stored.
     * Each one is skipped on its own when absent.
     */
    private static void notifyBindState(boolean binded, String action) {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.onBindStateChanged(binded);
        }
        if (ControllerClient.gameObjectName != null && !ControllerClient.gameObjectName.isEmpty()) {
            UnityPlayer.UnitySendMessage(ControllerClient.gameObjectName, UNITY_BIND_METHOD, String.valueOf(binded));
        }
        if (ControllerClient.mContext != null) {
            ControllerClient.mContext.sendBroadcast(new Intent(action));
        }
    }
}
