// Stand-in for usb-serial-for-android (no registry here serves it): the driver of FTDI bridges (vendor 0x0403).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.EnumSet;

public class FtdiSerialDriver extends SerialDriverBase {
    public FtdiSerialDriver(UsbDevice device) {
        super(device, EnumSet.of(UsbSerialPort.FlowControl.NONE, UsbSerialPort.FlowControl.RTS_CTS));
    }
}
