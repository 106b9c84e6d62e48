/*
 * Tests the FilePicker plugin end to end. Picks are driven by calling pickFile and then feeding
 * the picker an answer through ConsoleProviders. The tests check the cache copy, the rejection of
 * an empty file and the export paths. They also check that publishDownload moves files out of the
 * app's downloads folder and rejects the paths they try outside it.
 */
package de.calravex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class FilePickerPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHarness app = new AppHarness();

    public FilePickerPluginTest() {
        ConsoleProviders.install();
    }

    private JSObject pick(String answer) throws Exception {
        // The call is only started here. The picker answer is given while the call is pending, and
        // then await pumps the looper until the call completes.
        CompletableFuture<JSObject> call = app.call("FilePicker", "pickFile", "{}");
        ConsoleProviders.answerPicker(app.activity(), new JSObject(answer));
        return app.await(call);
    }

    @Test
    public void pickedFileIsCopiedToTheCache() throws Exception {
        File notes = tmp.newFile("picked.bin");
        Files.write(notes.toPath(), "eins\nzwei\ndrei\n".getBytes(StandardCharsets.UTF_8));
        // The source is named picked.bin but the answer names it notes.txt, so the copy must take
        // the reported name and not the source's.
        JSONObject r = pick("{\"file\":\"" + notes + "\",\"name\":\"notes.txt\"}").getJSONObject("resolve");
        File copy = new File(r.getString("path"));
        assertEquals(new File(app.activity().getCacheDir(), "notes.txt"), copy);
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(copy.toPath()));
        // A cancelled pick still resolves, just without a path.
        assertFalse(pick("{\"cancel\":true}").getJSONObject("resolve").has("path"));
    }

    @Test
    public void emptyFileRejects() throws Exception {
        // A file with zero bytes of content makes the pick reject.
        JSObject r = pick("{\"file\":\"" + tmp.newFile("empty.txt") + "\"}");
        assertEquals("Die gewählte Datei ist leer oder konnte nicht gelesen werden.",
                r.getJSONObject("reject").getString("message"));
        // A rejected pick must not leave a copy behind in the cache.
        assertFalse(new File(app.activity().getCacheDir(), "empty.txt").exists());
    }

    @Test
    public void exportPaths() {
        assertTrue(new File(app.resolve("FilePicker", "downloadDir", "{}").optString("dir")).isDirectory());
        File exports = app.activity().getExternalFilesDir("exports");
        // Without a name, the target falls back to calravex-export inside the app's exports
        // folder. With a name, that name is used as given.
        assertEquals(new File(exports, "calravex-export").getPath(), app.resolve("FilePicker", "saveTargetPath", "{}").optString("path"));
        assertEquals(new File(exports, "a.json").getPath(), app.resolve("FilePicker", "saveTargetPath", "{\"name\":\"a.json\"}").optString("path"));
    }

    @Test
    public void publishMovesToPublicDownloads() throws Exception {
        File dir = app.activity().getExternalFilesDir("downloads");
        dir.mkdirs();
        File report = new File(dir, "report.txt");
        Files.write(report.toPath(), "bericht".getBytes(StandardCharsets.UTF_8));
        JSObject r = app.resolve("FilePicker", "publishDownload", "{\"path\":\"" + report + "\"}");
        // The reported location is relative to shared storage. The source file is gone afterwards,
        // so the file was moved rather than copied.
        assertEquals("Download/Calravex/report.txt", r.optString("location"));
        assertFalse(report.exists());
    }

    @Test
    public void publishRefusesPathsOutsideDownloads() throws Exception {
        File dir = app.activity().getExternalFilesDir("downloads");
        dir.mkdirs();
        File outside = tmp.newFile("x");
        // Three refused paths: a file outside the downloads folder, a path that climbs out with
        // "..", and a name that does not exist. All three get the same message.
        for (String path : new String[] {outside.getPath(), dir + "/../x", dir + "/missing"}) {
            assertEquals("Datei nicht gefunden.", app.reject("FilePicker", "publishDownload", "{\"path\":\"" + path + "\"}").optString("message"));
        }
        // The outside file still exists, so the refusal happens before anything is moved.
        assertTrue(outside.exists());
    }
}
