// Stand-in for usb-serial-for-android (no registry here serves it): the driver of CP210x bridges (vendor 0x10C4).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.EnumSet;

public class Cp21xxSerialDriver extends SerialDriverBase {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device, EnumSet.of(UsbSerialPort.FlowControl.NONE, UsbSerialPort.FlowControl.RTS_CTS));
    }
}
