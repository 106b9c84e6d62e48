// Stand-in for usb-serial-for-android (no registry here serves it): the driver of CDC-ACM devices (communications class).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.EnumSet;

public class CdcAcmSerialDriver extends SerialDriverBase {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device, EnumSet.of(UsbSerialPort.FlowControl.NONE));
    }
}
