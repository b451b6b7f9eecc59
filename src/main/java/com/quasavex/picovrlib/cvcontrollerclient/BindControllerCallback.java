/*
 * Callback through which the host learns of the controller service binding and its loss.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

/**
 * Told when the controller service binds (true) or its binding is lost (false). The host hands it
 * to ControllerClient.registerBindCallback.
 */
public interface BindControllerCallback {
    void onBindStateChanged(boolean binded);
}
