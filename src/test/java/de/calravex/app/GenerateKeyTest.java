/*
 * Tests the Ssh plugin's generateKey. Each key is loaded from its private file with JSch and
 * decrypted when a passphrase was set. Its public blob is compared with the returned public line
 * and the .pub file. The key is then used to log in to a test SSH server that authorizes that
 * line. Another test checks how save paths shrink to a file name under the app's keys folder, with
 * a counter for names already taken.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GenerateKeyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHarness app = new AppHarness();

    /** Loads the written key with JSch (decrypting it), checks its public key, and logs in with it. */
    private void check(JSObject made, String passphrase, String id) throws Exception {
        String path = made.optString("privateKeyPath");
        String line = made.optString("publicKey");
        // The .pub file next to the private key must hold the same line as the returned publicKey,
        // apart from surrounding whitespace.
        assertEquals(line.trim(), new String(Files.readAllBytes(new File(path + ".pub").toPath()), StandardCharsets.UTF_8).trim());
        KeyPair kp = KeyPair.load(new JSch(), path);
        if (passphrase != null) assertTrue(kp.decrypt(passphrase));
        // An OpenSSH public line reads "type base64-blob comment", so field 1 decoded must equal
        // the key pair's public blob.
        assertArrayEquals(Base64.decode(line.split(" ")[1], Base64.DEFAULT), kp.getPublicKeyBlob());
        try (SshTestServer server = new SshTestServer(tmp.newFolder().toPath(), 0, true)) {
            server.authorize(line);
            // The private key text travels as a JSON string, so quote escapes its line breaks.
            String text = JSObject.quote(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            // server.login builds the connect arguments for this session id. The extra members
            // select key authentication and add the passphrase only when one is set.
            app.resolve("Ssh", "connect", server.login(id, ",\"authType\":\"key\",\"privateKey\":" + text
                    + (passphrase != null ? ",\"passphrase\":\"" + passphrase + "\"" : "")));
            // The ready status for this session id shows that the server accepted the key.
            app.event("status", has("sessionId", id).and(has("state", "ready")));
        }
    }

    @Test
    public void ed25519KeysWithAndWithoutPassphrase() throws Exception {
        JSObject plain = app.resolve("Ssh", "generateKey", "{\"type\":\"ed25519\",\"comment\":\"me@phone\"}");
        // With no savePath, the key is written to keys/id_calravex under the app's files folder.
        assertEquals(new File(app.activity().getFilesDir(), "keys/id_calravex").getPath(), plain.optString("privateKeyPath"));
        assertTrue(plain.optString("publicKey").startsWith("ssh-ed25519 ") && plain.optString("publicKey").endsWith(" me@phone"));
        check(plain, null, "e1");
        JSObject locked = app.resolve("Ssh", "generateKey", "{\"type\":\"ed25519\",\"passphrase\":\"geheim\"}");
        assertTrue(new String(Files.readAllBytes(new File(locked.optString("privateKeyPath")).toPath())).contains("OPENSSH PRIVATE KEY"));
        check(locked, "geheim", "e2");
    }

    @Test
    public void rsaKeyWithPassphrase() throws Exception {
        check(app.resolve("Ssh", "generateKey", "{\"type\":\"rsa\",\"passphrase\":\"pw\"}"), "pw", "r1");
    }

    @Test
    public void takenNamesGetACounter() {
        String keys = new File(app.activity().getFilesDir(), "keys").getPath();
        // Both Windows and Unix separators are stripped, so C:\keys\work and /a/work both keep
        // only "work", and the second one gets the suffix -2.
        assertEquals(keys + "/work", app.resolve("Ssh", "generateKey", "{\"savePath\":\"C:\\\\keys\\\\work\"}").optString("privateKeyPath"));
        assertEquals(keys + "/work-2", app.resolve("Ssh", "generateKey", "{\"savePath\":\"/a/work\"}").optString("privateKeyPath"));
        // A trailing slash or ".." leaves no usable name, so the default id_calravex is used, and
        // id_calravex-2 once that name exists.
        assertEquals(keys + "/id_calravex", app.resolve("Ssh", "generateKey", "{\"savePath\":\"/a/b/\"}").optString("privateKeyPath"));
        assertEquals(keys + "/id_calravex-2", app.resolve("Ssh", "generateKey", "{\"savePath\":\"..\"}").optString("privateKeyPath"));
    }
}
