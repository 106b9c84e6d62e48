// Stand-in for usb-serial-for-android (no registry here serves it): a port that moves data by bulk
// transfers and sends line settings, DTR/RTS and break as CDC-ACM class requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;

class CommonUsbSerialPort implements UsbSerialPort {
    /** Host to device, class request, to an interface. */
    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    private static final int CONTROL_TIMEOUT_MS = 5000;
    /** Largest bulk transfer older hosts accept. */
    private static final int MAX_TRANSFER = 16384;

    private final UsbInterface dataInterface;
    private final int controlIndex;
    private final EnumSet<FlowControl> flows;
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    private boolean dtr;
    private boolean rts;

    CommonUsbSerialPort(UsbInterface dataInterface, int controlIndex, EnumSet<FlowControl> flows) {
        this.dataInterface = dataInterface;
        this.controlIndex = controlIndex;
        this.flows = flows;
    }

    static UsbEndpoint endpoint(UsbInterface ui, int direction) {
        for (int i = 0; i < ui.getEndpointCount(); i++) {
            UsbEndpoint e = ui.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }

    @Override
    public void open(UsbDeviceConnection c) throws IOException {
        if (connection != null) throw new IOException("already open");
        if (!c.claimInterface(dataInterface, true)) throw new IOException("could not claim interface");
        in = endpoint(dataInterface, UsbConstants.USB_DIR_IN);
        out = endpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        request = new UsbRequest();
        if (!request.initialize(c, in)) throw new IOException("could not set up reading");
        connection = c;
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("already closed");
        connection = null;
        request.close();
        c.releaseInterface(dataInterface);
        c.close();
    }

    private UsbDeviceConnection connected() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("not open");
        return c;
    }

    private void control(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connected().controlTransfer(REQUEST_TYPE, request, value, controlIndex, data, length, CONTROL_TIMEOUT_MS) < 0) {
            throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
        }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Line coding: rate (little endian), stop bits (0 = 1, 2 = 2), parity, data bits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // Every driver here sends this CDC-ACM request, while the library's FTDI, CP21xx, CH34x
        // and Prolific ports set up the line with their own vendor requests.
        control(SET_LINE_CODING, 0, coding);
    }

    @Override
    public EnumSet<FlowControl> getSupportedFlowControl() {
        return EnumSet.copyOf(flows);
    }

    @Override
    public void setFlowControl(FlowControl flowControl) throws IOException {
        if (!flows.contains(flowControl)) throw new UnsupportedOperationException("flow control " + flowControl);
        // This only checks that the port is open and sends nothing to the device, so RTS_CTS is
        // accepted but never set up, unlike the library, which configures it on chips that support
        // it.
        connected();
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        dtr = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
        rts = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void setBreak(boolean value) throws IOException {
        // 0xFFFF holds the break until it is sent again with 0.
        control(SEND_BREAK, value ? 0xFFFF : 0, null);
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connected();
        int sent = 0;
        while (sent < src.length) {
            int length = Math.min(MAX_TRANSFER, src.length - sent);
            int n = c.bulkTransfer(out, src, sent, length, timeoutMillis);
            if (n > 0) sent += n;
            if (n < length) throw new SerialTimeoutException("write timed out", sent);
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connected();
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        // timeoutMillis is ignored here and the read always waits for the queued request, whereas
        // the library returns after the timeout when it is nonzero.
        if (!request.queue(buffer) || c.requestWait() != request) throw new IOException("read failed");
        return buffer.position();
    }
}
