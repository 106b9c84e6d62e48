// Stand-in for usb-serial-for-android (no registry here serves it): the driver of CH34x bridges (vendor 0x1A86).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.EnumSet;

public class Ch34xSerialDriver extends SerialDriverBase {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device, EnumSet.of(UsbSerialPort.FlowControl.NONE, UsbSerialPort.FlowControl.RTS_CTS));
    }
}
