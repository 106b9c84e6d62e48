// Stand-in for usb-serial-for-android (no registry here serves it): reads a port on its own thread
// and hands the data to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * This stub only reads, unlike the library's manager, which also sends the data queued by
 * writeAsync.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread t = new Thread(this, "SerialInputOutputManager");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer, 0);
                Listener l = listener;
                if (n > 0 && l != null) l.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (IOException | RuntimeException e) {
            Listener l = listener;
            if (running && l != null) l.onRunError(e);
        }
    }
}
