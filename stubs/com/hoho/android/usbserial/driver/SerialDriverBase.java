// Stand-in for usb-serial-for-android (no registry here serves it): what every driver here shares: one port for each
// interface with a bulk IN and a bulk OUT endpoint.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

abstract class SerialDriverBase implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    SerialDriverBase(UsbDevice device, EnumSet<UsbSerialPort.FlowControl> flows) {
        this.device = device;
        // A communications-class interface carries the control requests of the data interface
        // after it (CDC-ACM); otherwise the data interface itself does.
        int control = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = ui.getId();
            } else if (CommonUsbSerialPort.endpoint(ui, UsbConstants.USB_DIR_IN) != null
                    && CommonUsbSerialPort.endpoint(ui, UsbConstants.USB_DIR_OUT) != null) {
                ports.add(new CommonUsbSerialPort(ui, control >= 0 ? control : ui.getId(), flows));
                control = -1;
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
