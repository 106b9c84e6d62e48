package de.calravex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The USB devices' and the system's part: devices attach and detach, the permission dialog is
 * answered, a device sends bytes, and what the app wrote to a device is printed.
 */
final class ConsoleUsb {

    private static final Map<String, PendingIntent> REQUESTS = new ConcurrentHashMap<>();
    private static final Map<String, UsbDeviceConnection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final Map<String, StringBuffer> RECEIVED = new ConcurrentHashMap<>();

    private ConsoleUsb() { }

    /** Robolectric's UsbManager, plus the permission dialog and the device's end of each connection. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            REQUESTS.put(device.getDeviceName(), pi);
            Console.host("usbPermissionRequest", new JSObject().put("deviceName", device.getDeviceName()));
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection c = super.openDevice(device);
            if (c != null) {
                CONNECTIONS.put(device.getDeviceName(), c);
                drain(device.getDeviceName(), c);
            }
            return c;
        }

        void grant(UsbDevice device, boolean granted) {
            if (granted) grantPermission(device);
            else revokePermission(device, getApplicationPackage());
        }

        private static String getApplicationPackage() {
            return RuntimeEnvironment.getApplication().getPackageName();
        }
    }

    /** Robolectric's UsbRequest, but a read completes with what the device sent, as a short packet does. */
    @Implements(UsbRequest.class)
    public static class UsbRequestShadow extends ShadowUsbRequest {
        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            PipedInputStream fromDevice = ReflectionHelpers.getField(this, "incomingDataPipedInputStream");
            try {
                byte[] got = new byte[Math.min(length, buffer.remaining())];
                int n = fromDevice.read(got, 0, got.length);
                if (n < 0) return false;
                buffer.put(got, 0, n);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Prints what the app writes to the device, as it arrives. The shadow makes its pipe when the
     * port claims the interface, so the stream is fetched again until it can be read; the thread
     * ends once the device is detached or opened anew.
     */
    private static void drain(String deviceName, UsbDeviceConnection c) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (CONNECTIONS.get(deviceName) == c) {
                try {
                    InputStream fromApp = shadowOf(c).getOutgoingDataStream();
                    for (int n; (n = fromApp.read(buf)) >= 0; ) {
                        byte[] got = Arrays.copyOf(buf, n);
                        received(deviceName).append(new String(got, StandardCharsets.UTF_8));
                        Console.host("usbReceived", new JSObject().put("deviceName", deviceName)
                                .put("data", Base64.encodeToString(got, Base64.NO_WRAP))
                                .put("text", new String(got, StandardCharsets.UTF_8)));
                    }
                } catch (Exception notYetOrWriterGone) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "console-usb-" + deviceName);
        t.setDaemon(true);
        t.start();
    }

    /** All the app has written to the device so far, as text. */
    static StringBuffer received(String deviceName) {
        return RECEIVED.computeIfAbsent(deviceName, k -> new StringBuffer());
    }

    static boolean handle(Activity app, String kind, JSObject line) throws Exception {
        UsbManager m = app.getSystemService(UsbManager.class);
        UsbManagerShadow usb = Shadow.extract(m);
        String name = line.getString("deviceName", "/dev/bus/usb/001/002");
        UsbDevice known = m.getDeviceList().get(name);
        switch (kind) {
            case "usbAttach": {
                UsbDevice device = device(name, line);
                usb.addOrUpdateUsbDevice(device, false);
                app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
                return true;
            }
            case "usbDetach":
                if (known == null) throw new IllegalArgumentException("no device " + name);
                usb.removeUsbDevice(known);
                REQUESTS.remove(name);
                CONNECTIONS.remove(name);
                app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, known));
                return true;
            case "usbPermission": {
                if (known == null) throw new IllegalArgumentException("no device " + name);
                boolean granted = line.optBoolean("granted", true);
                usb.grant(known, granted);
                PendingIntent asked = REQUESTS.remove(name);
                if (asked != null) {
                    asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, known)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                }
                return true;
            }
            case "usbSend": {
                UsbDeviceConnection c = CONNECTIONS.get(name);
                if (c == null) throw new IllegalStateException("device " + name + " is not open");
                String text = line.getString("text");
                shadowOf(c).writeIncomingData(text != null ? text.getBytes(StandardCharsets.UTF_8)
                        : Base64.decode(line.getString("data", ""), Base64.DEFAULT));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * A device with "ports" serial ports: each a vendor-specific interface with a bulk IN and OUT
     * endpoint, or with "cdcAcm" a communications interface followed by a CDC data interface.
     */
    static UsbDevice device(String name, JSObject line) {
        boolean cdc = line.optBoolean("cdcAcm", false);
        List<Parcelable> interfaces = new ArrayList<>();
        for (int p = 0; p < line.optInt("ports", 1); p++) {
            if (cdc) {
                UsbInterface comm = new UsbInterface(interfaces.size(), 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
                comm.setEndpoints(new Parcelable[0]);
                interfaces.add(comm);
            }
            UsbInterface data = new UsbInterface(interfaces.size(), 0, null,
                    cdc ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | (p + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | (p + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            interfaces.add(data);
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(interfaces.toArray(new Parcelable[0]));
        String serial = line.getString("serialNumber");
        return new UsbDevice.Builder(name, line.optInt("vendorId"), line.optInt("productId"),
                cdc ? UsbConstants.USB_CLASS_COMM : 0, 0, 0, line.getString("manufacturer"),
                line.getString("productName"), "1.0", new UsbConfiguration[] {config}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }
}
