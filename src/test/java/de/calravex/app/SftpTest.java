/*
 * Tests the Ssh plugin's SFTP and exec methods against an SshTestServer that serves the temporary
 * remote folder. Before each test, session f connects and the test waits until it is ready. The
 * tests then call methods with that session id and check the answers as well as the remote and
 * local folders directly. Transfers are followed through their recorded sftpProgress and sftpDone
 * events.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SftpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHarness app = new AppHarness();
    private SshTestServer server;
    private File remote;
    private File local;

    @Before
    public void connect() throws Exception {
        remote = tmp.newFolder("remote");
        local = tmp.newFolder("local");
        server = new SshTestServer(remote.toPath(), 0, true);
        app.resolve("Ssh", "connect", server.login("f", ""));
        // Waits for the ready status before any test uses the session.
        app.event("status", has("state", "ready"));
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after every test, including a failing one, so each server gets closed.
        server.close();
    }

    private JSObject sftp(String method, String members) {
        // The members must start with a comma, because they are appended after the fixed session
        // id f.
        return app.resolve("Ssh", method, "{\"sessionId\":\"f\"" + members + "}");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listShowsEntriesWithoutDots() throws Exception {
        new File(remote, "dir").mkdir();
        write(new File(remote, "a.txt"), "abc");
        // Two entries for one folder and one file show that "." and ".." are left out.
        JSObject r = sftp("sftpList", ",\"path\":\"/\"");
        assertEquals("/", r.optString("cwd"));
        JSONArray entries = r.getJSONArray("entries");
        assertEquals(2, entries.length());
        for (int i = 0; i < 2; i++) {
            JSONObject e = entries.getJSONObject(i);
            assertEquals(e.optString("name").equals("dir") ? "dir" : "file", e.optString("type"));
            // "abc" is 3 bytes.
            if (e.optString("name").equals("a.txt")) assertEquals(3, e.optInt("size"));
            assertTrue(e.has("mtime") && e.has("mode"));
        }
    }

    @Test
    public void writeReadAndTheSizeLimit() {
        // "grüße\n" is 8 bytes in UTF-8, because ü and ß take two bytes each. Reading it back must
        // give the same Base64.
        String data = Base64.encodeToString("grüße\n".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        sftp("sftpWriteFile", ",\"path\":\"w.txt\",\"data\":\"" + data + "\"");
        assertEquals(data, sftp("sftpReadFile", ",\"path\":\"w.txt\"").optString("data"));
        // With maxBytes 3, the 8-byte file is too large, so the read rejects with the message
        // shown.
        assertEquals("Exception: Die Datei ist zu groß für den Editor.",
                app.reject("Ssh", "sftpReadFile", "{\"sessionId\":\"f\",\"path\":\"w.txt\",\"maxBytes\":3}").optString("message"));
    }

    @Test
    public void mkdirRenameDelete() throws Exception {
        write(new File(remote, "old.txt"), "x");
        new File(remote, "empty").mkdir();
        sftp("sftpMkdir", ",\"path\":\"neu\"");
        // The rename moves the file into the new folder in one step.
        sftp("sftpRename", ",\"from\":\"old.txt\",\"to\":\"neu/new.txt\"");
        // isDir true deletes the empty folder.
        sftp("sftpDelete", ",\"path\":\"empty\",\"isDir\":true");
        assertTrue(new File(remote, "neu/new.txt").isFile());
        sftp("sftpDelete", ",\"path\":\"neu/new.txt\"");
        // Only neu is left, and it is empty, so all four operations took effect.
        assertEquals("[neu]", Arrays.toString(remote.list()));
        assertEquals(0, new File(remote, "neu").list().length);
    }

    @Test
    public void execReturnsOutputAndExitCode() {
        // stdout and stderr come back separately, and the shell's exit status 3 comes back as
        // code.
        JSObject r = sftp("exec", ",\"command\":\"echo aus; echo fehler >&2; exit 3\"");
        assertEquals("aus\n", r.optString("stdout"));
        assertEquals("fehler\n", r.optString("stderr"));
        assertEquals(3, r.optInt("code"));
    }

    @Test
    public void uploadsAndDownloadsWithConflicts() throws Exception {
        write(new File(local, "a.txt"), "A");
        write(new File(local, "b.txt"), "B");
        write(new File(remote, "b.txt"), "old");
        JSObject up = sftp("sftpUpload", ",\"remoteDir\":\"/\",\"localPaths\":[\"" + local + "/a.txt\",\"" + local + "/b.txt\"]");
        // Only b.txt already exists remotely, so the conflict list names its local path. JSON
        // escapes slashes, which is why they are replaced before comparing.
        assertEquals("[\"" + local + "/b.txt\"]", up.getJSONArray("conflicts").toString().replace("\\/", "/"));
        String id = up.getJSONArray("transferIds").getString(0);
        // event() searches all recorded events, so the progress check that follows sftpDone still
        // finds the earlier progress event.
        assertTrue(app.event("sftpDone", has("transferId", id)).optBoolean("ok"));
        app.event("sftpProgress", has("transferId", id));
        assertEquals("[a.txt, b.txt]", java.util.Arrays.toString(sorted(remote.list())));
        // The conflicting remote file keeps its old content, because no overwrite was requested.
        assertEquals("old", new String(Files.readAllBytes(new File(remote, "b.txt").toPath())));

        File into = tmp.newFolder("into");
        write(new File(into, "a.txt"), "lokal");
        // With overwrite false and a local a.txt already present, a.txt is reported as a conflict.
        JSObject down = sftp("sftpDownload", ",\"localDir\":\"" + into + "\",\"remotePaths\":[\"a.txt\",\"b.txt\"],\"overwrite\":false");
        assertEquals("a.txt", down.getJSONArray("conflicts").getString(0));
        assertTrue(app.event("sftpDone", has("transferId", down.getJSONArray("transferIds").getString(0))).optBoolean("ok"));
        // b.txt arrives with the remote content.
        assertEquals("old", new String(Files.readAllBytes(new File(into, "b.txt").toPath())));
        assertEquals("[a.txt, b.txt]", java.util.Arrays.toString(sorted(into.list())));
    }

    private static String[] sorted(String[] names) {
        // File.list returns names in no set order, so they are sorted in place before comparing.
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // 64 MiB makes the transfer last long enough to be cancelled after its first progress
        // event.
        Files.write(new File(remote, "big.bin").toPath(), new byte[64 * 1024 * 1024]);
        JSObject down = sftp("sftpDownload", ",\"localDir\":\"" + local + "\",\"remotePaths\":[\"big.bin\"]");
        String id = down.getJSONArray("transferIds").getString(0);
        // Waiting for a progress event ensures the transfer has started before it is cancelled.
        app.event("sftpProgress", has("transferId", id));
        sftp("sftpCancel", ",\"transferId\":\"" + id + "\"");
        JSObject done = app.event("sftpDone", has("transferId", id));
        assertFalse(done.optBoolean("ok"));
        assertTrue(done.optBoolean("cancelled"));
        // The cancelled download leaves no partial file in the local folder.
        assertArrayEquals(new String[0], local.list());
    }

    @Test
    public void unknownSessionRejects() {
        // An unknown session id rejects with the message shown.
        assertEquals("Sitzung nicht gefunden.", app.reject("Ssh", "sftpList", "{\"sessionId\":\"nein\"}").optString("message"));
    }
}
