// Stand-in for usb-serial-for-android (no registry here serves it): picks the driver of a device by its vendor id,
// CDC-ACM by a communications-class interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> out = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) out.add(driver);
        }
        return out;
    }

    /** null when no driver knows the device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        switch (device.getVendorId()) {
            case 0x0403: return new FtdiSerialDriver(device);
            case 0x10C4: return new Cp21xxSerialDriver(device);
            case 0x1A86: return new Ch34xSerialDriver(device);
            case 0x067B: return new ProlificSerialDriver(device);
            default: break;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return new CdcAcmSerialDriver(device);
            }
        }
        return null;
    }
}
