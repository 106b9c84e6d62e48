// Stand-in for usb-serial-for-android (no registry here serves it): one serial port of a bridge.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;
import java.util.EnumSet;

public interface UsbSerialPort extends Closeable {
    /** Parity as CDC-ACM codes it in SET_LINE_CODING. */
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;

    enum FlowControl { NONE, RTS_CTS }

    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    EnumSet<FlowControl> getSupportedFlowControl();

    void setFlowControl(FlowControl flowControl) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setBreak(boolean value) throws IOException;

    /** Writes all of src; a short transfer throws {@link SerialTimeoutException} with the bytes sent. */
    void write(byte[] src, int timeoutMillis) throws IOException;

    /** Blocks until the device sends data; returns the count read into dest. */
    int read(byte[] dest, int timeoutMillis) throws IOException;
}
