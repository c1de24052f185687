/*
 * Holds the call and device lists in one process-wide object that other code can read or replace.
 */
package com.solririo.app.fakecall

import com.solririo.app.fakecall.model.CallDetails
import com.solririo.app.fakecall.model.DeviceDetails

object AppData {
    var mCallArrayList = java.util.ArrayList<CallDetails>()
    var mDeviceArrayList = java.util.ArrayList<DeviceDetails>()
}
