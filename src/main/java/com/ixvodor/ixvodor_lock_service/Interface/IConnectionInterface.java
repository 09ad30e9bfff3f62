/*
 * Callback that receives true or false when the device connection changes.
 */
package com.ixvodor.ixvodor_lock_service.Interface;

public interface IConnectionInterface {

    void OnDeviceConnectionChangeListener(boolean isConnect);

}
