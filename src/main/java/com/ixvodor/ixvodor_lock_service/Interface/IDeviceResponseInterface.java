/*
 * No-op reply callbacks for subclasses to override; by default CheckReceiveDataOver reports no
 * reply as complete.
 */
package com.ixvodor.ixvodor_lock_service.Interface;

import java.util.List;

public class IDeviceResponseInterface {

    public void ProcessData(String jsonMessage){

    }

    public void ProcessData(byte[] bytes){

    }


    public boolean CheckReceiveDataOver(List<Byte> bytes){return false;};

}
