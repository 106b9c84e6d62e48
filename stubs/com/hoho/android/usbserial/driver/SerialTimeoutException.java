// Stand-in for usb-serial-for-android (no registry here serves it): a write that did not complete in time; bytesTransferred tells how much went out.
package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

public class SerialTimeoutException extends InterruptedIOException {
    public SerialTimeoutException(String message, int transferred) {
        super(message);
        bytesTransferred = transferred;
    }
}
