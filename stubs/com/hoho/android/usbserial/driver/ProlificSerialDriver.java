// Stand-in for usb-serial-for-android (no registry here serves it): the driver of PL2303 bridges (vendor 0x067B).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.EnumSet;

public class ProlificSerialDriver extends SerialDriverBase {
    public ProlificSerialDriver(UsbDevice device) {
        super(device, EnumSet.of(UsbSerialPort.FlowControl.NONE, UsbSerialPort.FlowControl.RTS_CTS));
    }
}
