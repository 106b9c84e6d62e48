/*
 * Tests the Serial plugin against ConsoleUsb's simulated USB host, which is installed as shadows
 * for UsbManager and UsbRequest. host() feeds host events such as attach, detach, permission
 * answers and incoming data. The tests cover device listing and its events, permission requests
 * that wait for the answer, and the checks on open. They also cover data moving both ways,
 * sessions ended by close, detach or write overflow, and the rules of LineSettings.parse.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsoleUsb.UsbManagerShadow.class, ConsoleUsb.UsbRequestShadow.class})
public class SerialPluginTest {
    private static final String FTDI = "/dev/bus/usb/001/002";
    private static final String ACM = "/dev/bus/usb/001/003";
    // This is a JSON member, not a whole object: callers append it after other members and close
    // the outer brace. Tests derive invalid or hardware-flow variants by replacing text in it.
    private static final String SETTINGS = "\"settings\":{\"baudRate\":115200,\"dataBits\":8,\"stopBits\":1,\"parity\":\"none\",\"flowControl\":\"none\"}";
    private final AppHarness app = new AppHarness();

    private void host(String kind, String json) throws Exception {
        // Hands a host-side event of the given kind to ConsoleUsb for the current activity.
        ConsoleUsb.handle(app.activity(), kind, new JSObject(json));
    }

    private void attach() throws Exception {
        host("usbAttach", "{\"deviceName\":\"" + FTDI + "\",\"vendorId\":1027,\"productId\":24577,\"productName\":\"FT232R\",\"serialNumber\":\"A5\"}");
        // The CDC-ACM device reports two ports, so together with the first device the list has
        // three entries.
        host("usbAttach", "{\"deviceName\":\"" + ACM + "\",\"vendorId\":9025,\"productId\":67,\"cdcAcm\":true,\"ports\":2}");
    }

    private JSObject open(String device) throws Exception {
        // Grants permission first, because open without it rejects with permission-denied.
        host("usbPermission", "{\"deviceName\":\"" + device + "\"}");
        return app.resolve("Serial", "open", "{\"sessionId\":\"s\",\"deviceName\":\"" + device + "\"," + SETTINGS + "}");
    }

    private UsbDeviceConnection connection(String device) {
        // Reads ConsoleUsb's static CONNECTIONS map, which has no entry for a device that was
        // never opened.
        Map<String, UsbDeviceConnection> open = ReflectionHelpers.getStaticField(ConsoleUsb.class, "CONNECTIONS");
        return open.get(device);
    }

    @Test
    public void devicesAreListedAndAnnounced() throws Exception {
        assertTrue(app.resolve("Serial", "supported", "{}").optBoolean("supported"));
        attach();
        // Attaching a device announces it with a serialAttached event.
        app.event("serialAttached", has("deviceName", ACM));
        JSONArray list = app.resolve("Serial", "listDevices", "{}").getJSONArray("devices");
        assertEquals(3, list.length());
        assertEquals("FT232R (FTDI)", list.getJSONObject(0).getString("label"));
        // The serial number is left out until permission for that device is granted, and is listed
        // after that.
        assertFalse(list.getJSONObject(0).has("serialNumber"));
        // Entry 2 is the second port of the CDC-ACM device, labelled with its port number.
        assertEquals("USB-Seriell CDC-ACM – Port 2", list.getJSONObject(2).getString("label"));
        host("usbPermission", "{\"deviceName\":\"" + FTDI + "\"}");
        list = app.resolve("Serial", "listDevices", "{}").getJSONArray("devices");
        assertEquals("A5", list.getJSONObject(0).getString("serialNumber"));
        host("usbDetach", "{\"deviceName\":\"" + ACM + "\"}");
        // The detach event reports granted as false for the removed device.
        assertFalse(app.event("serialDetached", has("deviceName", ACM)).optBoolean("granted"));
    }

    @Test
    public void permissionRequestsWaitForTheAnswerAndJoin() throws Exception {
        attach();
        // An unknown device name rejects right away instead of waiting for an answer.
        assertEquals("device-not-found", app.reject("Serial", "requestPermission", "{\"deviceName\":\"/dev/x\"}").optString("code"));
        String ask = "{\"deviceName\":\"" + FTDI + "\"}";
        CompletableFuture<JSObject> first = app.call("Serial", "requestPermission", ask);
        CompletableFuture<JSObject> second = app.call("Serial", "requestPermission", ask);
        // Both calls stay pending until the host answers, and that one answer completes both of
        // them.
        assertFalse(first.isDone());
        host("usbPermission", "{\"deviceName\":\"" + FTDI + "\",\"granted\":false}");
        assertFalse(app.await(first).getJSONObject("resolve").getBoolean("granted"));
        assertFalse(app.await(second).getJSONObject("resolve").getBoolean("granted"));
        host("usbPermission", "{\"deviceName\":\"" + FTDI + "\"}");
        // Permission was granted just before, so a new request resolves true.
        assertTrue(app.resolve("Serial", "requestPermission", ask).optBoolean("granted"));
    }

    @Test
    public void openChecksSettingsAndPermission() throws Exception {
        attach();
        String target = "{\"sessionId\":\"s\",\"deviceName\":\"" + FTDI + "\",";
        assertEquals("permission-denied", app.reject("Serial", "open", target + SETTINGS + "}").optString("code"));
        // A baud rate of 10 fails validation with the message "invalid line settings". Neither
        // failed open leaves a connection behind.
        assertEquals("invalid line settings", app.reject("Serial", "open", target + SETTINGS.replace("115200", "10") + "}").optString("message"));
        assertNull(connection(FTDI));
        host("usbPermission", "{\"deviceName\":\"" + FTDI + "\"}");
        // Replaces the "none" flowControl value that ends SETTINGS with "hardware", and the added
        // brace closes the outer object.
        String hardware = SETTINGS.replace("\"none\"}", "\"hardware\"}") + "}";
        assertEquals("hardware", app.resolve("Serial", "open", target + hardware).optString("flowControl"));
        host("usbPermission", "{\"deviceName\":\"" + ACM + "\"}");
        JSObject acm = app.resolve("Serial", "open", target.replace("\"s\"", "\"s2\"").replace(FTDI, ACM) + hardware);
        // The CDC-ACM port does not support hardware flow control, so open falls back to none and
        // reports this with flowControlUnsupported.
        assertEquals("none", acm.optString("flowControl"));
        assertTrue(acm.optBoolean("flowControlUnsupported"));
    }

    @Test
    public void sessionMovesBytesBothWaysAndCloses() throws Exception {
        attach();
        open(FTDI);
        for (String part : new String[] {"eins ", "zwei"}) {
            String data = Base64.encodeToString(part.getBytes(), Base64.NO_WRAP);
            app.resolve("Serial", "write", "{\"sessionId\":\"s\",\"data\":\"" + data + "\"}");
        }
        // Waits until both writes reach the device: "eins " is 5 bytes and "zwei" is 4, which
        // makes 9 bytes in total.
        AppHarness.pumpUntil(() -> ConsoleUsb.received(FTDI).length() >= 9);
        assertEquals("eins zwei", ConsoleUsb.received(FTDI).toString());
        host("usbSend", "{\"deviceName\":\"" + FTDI + "\",\"text\":\"hallo\"}");
        // Data from the device arrives in a serialData event, with the bytes Base64-encoded.
        assertEquals("aGFsbG8=", app.event("serialData", has("sessionId", "s")).optString("data"));
        long start = System.currentTimeMillis();
        app.resolve("Serial", "setBreak", "{\"sessionId\":\"s\",\"ms\":1}");
        // A 1 ms break still lasts at least MIN_BREAK_MS, so shorter requests are raised to that
        // minimum.
        assertTrue(System.currentTimeMillis() - start >= SerialPlugin.MIN_BREAK_MS);
        app.resolve("Serial", "close", "{\"sessionId\":\"s\"}");
        app.event("serialStatus", has("code", "disconnected-by-user"));
        // After close the session no longer exists, so later calls reject with not-open.
        assertEquals("not-open", app.reject("Serial", "setBreak", "{\"sessionId\":\"s\"}").optString("code"));
    }

    @Test
    public void detachEndsTheSession() throws Exception {
        attach();
        open(ACM);
        host("usbDetach", "{\"deviceName\":\"" + ACM + "\"}");
        // Unplugging the open device ends its session with the device-removed code.
        app.event("serialStatus", has("code", "device-removed"));
    }

    @Test
    public void overfullWriteQueueEndsTheSession() throws Exception {
        attach();
        open(FTDI);
        String big = Base64.encodeToString(new byte[(int) SerialPlugin.MAX_PENDING_WRITE_BYTES + 1], Base64.NO_WRAP);
        // A single write one byte over MAX_PENDING_WRITE_BYTES still resolves. The session then
        // ends with an error status whose reason is REASON_WRITE_OVERFLOW.
        app.resolve("Serial", "write", "{\"sessionId\":\"s\",\"data\":\"" + big + "\"}");
        assertEquals(SerialPlugin.REASON_WRITE_OVERFLOW, app.event("serialStatus", has("state", "error")).optString("reason"));
    }

    private static SerialPlugin.LineSettings line(String json) throws Exception {
        return SerialPlugin.LineSettings.parse(new JSObject(json));
    }

    @Test
    public void lineSettingsRules() throws Exception {
        // A valid setting at the low edge: 50 baud, 7 data bits, 2 stop bits, even parity and
        // hardware flow control.
        String ok = "{\"baudRate\":50,\"dataBits\":7,\"stopBits\":2,\"parity\":\"even\",\"flowControl\":\"hardware\"}";
        SerialPlugin.LineSettings s = line(ok);
        assertEquals(UsbSerialPort.STOPBITS_2, s.stopBits);
        assertEquals(UsbSerialPort.PARITY_EVEN, s.parity);
        assertTrue(s.hardwareFlow);
        // 4 000 000 baud is the accepted upper edge.
        assertEquals(4_000_000, line(ok.replace(":50,", ":4000000,")).baudRate);
        // Each pair replaces one value of the valid setting: 49 or 4 000 001 baud, 6 data bits, 3
        // stop bits, mark parity, xon flow control, or a missing flowControl. Each of these makes
        // parse return null.
        String[][] bad = {{":50,", ":49,"}, {":50,", ":4000001,"}, {":7,", ":6,"}, {":2,", ":3,"},
            {"even", "mark"}, {"hardware", "xon"}, {",\"flowControl\":\"hardware\"", ""}};
        // The replacement text labels the failing case in the assertion message.
        for (String[] b : bad) assertNull(b[1], line(ok.replace(b[0], b[1])));
        // A null input yields null instead of throwing.
        assertNull(SerialPlugin.LineSettings.parse(null));
    }
}
