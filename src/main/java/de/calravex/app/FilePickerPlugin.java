package de.calravex.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capacitor plugin für Datei-Import/-Export via nativem Datei-Picker.
 *
 * Import:  FilePicker.pickFile() asks the system for a file via the SAF
 * picker, copies it into cacheDir and returns { path }.
 *
 * Export:  FilePicker.saveTargetPath() provides a path in the app directory
 * exports; FilePicker.publishDownload() copies a file from the app directory
 * downloads into the public Downloads/Calravex (Android 10+) or leaves it in the
 * app directory and reports that path.
 */
@CapacitorPlugin(name = "FilePicker")
public class FilePickerPlugin extends Plugin {

    @PluginMethod
    public void pickFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "pickFileResult");
    }

    @ActivityCallback
    private void pickFileResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nobody to answer.
        if (call == null) return;
        JSObject out = new JSObject();
        // Cancelling, or a result without a URI, resolves with an empty object rather than
        // rejecting. The caller recognises this by the missing "path".
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.resolve(out); // cancelled: leere Antwort
            return;
        }
        try {
            File f = copyToCache(result.getData().getData());
            out.put("path", f.getAbsolutePath());
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * The app directory for downloads (external app data, no permission
     * required); created if missing.
     */
    @PluginMethod
    public void downloadDir(PluginCall call) {
        // getExternalFilesDir returns null when that storage is unavailable. In that case "dir" is
        // left out of the result.
        File dir = getContext().getExternalFilesDir("downloads");
        JSObject out = new JSObject();
        if (dir != null) {
            if (!dir.exists()) dir.mkdirs();
            out.put("dir", dir.getAbsolutePath());
        }
        call.resolve(out);
    }

    /**
     * Target path for exports: the given name inside the app directory
     * exports (external app data, no permission required).
     */
    @PluginMethod
    public void saveTargetPath(PluginCall call) {
        // The name is joined to the exports directory as given. It defaults to "calravex-export".
        String name = call.getString("name", "calravex-export");
        File dir = getContext().getExternalFilesDir("exports");
        JSObject out = new JSObject();
        if (dir != null) {
            if (!dir.exists()) dir.mkdirs();
            File target = new File(dir, name);
            out.put("path", target.getAbsolutePath());
        }
        call.resolve(out);
    }

    /** Datei-I/O im Hintergrund, damit große Kopien den UI-Thread nicht blockieren. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Moves a file from the app directory downloads to the public Downloads
     * (MediaStore, subfolder Calravex, Android 10+). On older systems or if that
     * fails the file stays in the app folder and that location is reported.
     */
    @PluginMethod
    public void publishDownload(PluginCall call) {
        String path = call.getString("path", "");
        File dir = getContext().getExternalFilesDir("downloads");
        File src = new File(path);
        boolean inside = false;
        try {
            // Only a regular file whose canonical parent is the downloads directory is accepted,
            // so "downloads/../x" or a symlink pointing elsewhere fails. A null parent ends in the
            // catch and leaves inside false.
            inside = dir != null
                    && src.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())
                    && src.isFile();
        } catch (Exception ignored) { }
        if (!inside) {
            call.reject("Datei nicht gefunden.");
            return;
        }
        // The copy runs on the single I/O thread, so several publish calls are handled one after
        // another.
        io.execute(() -> {
            JSObject out = new JSObject();
            // MediaStore has no RELATIVE_PATH before Android 10. Here the file stays in the app
            // folder, and that path is reported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                out.put("location", "Android/data/" + getContext().getPackageName()
                        + "/files/downloads/" + src.getName());
                call.resolve(out);
                return;
            }
            ContentResolver resolver = getContext().getContentResolver();
            Uri item = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Calravex");
                // While IS_PENDING is 1, other apps do not see the entry. The flag is cleared only
                // after the whole file has been written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (item == null) throw new Exception("Download-Ordner nicht beschreibbar.");
                try (InputStream in = new FileInputStream(src);
                     OutputStream stream = resolver.openOutputStream(item)) {
                    if (stream == null) throw new Exception("Download-Ordner nicht beschreibbar.");
                    byte[] buf = new byte[65536];
                    int count;
                    while ((count = in.read(buf)) >= 0) stream.write(buf, 0, count);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, values, null, null);
                // The name is read back from the provider because MediaStore may store the entry
                // under a name other than the requested one.
                String name = queryName(item);
                // The source is deleted only after the public copy is complete. On any failure it
                // stays in place.
                src.delete();
                out.put("location", Environment.DIRECTORY_DOWNLOADS + "/Calravex/" + name);
                call.resolve(out);
            } catch (Exception e) {
                // A half-written pending entry is removed. The call still resolves with the
                // app-folder location instead of rejecting.
                if (item != null) {
                    try {
                        resolver.delete(item, null, null);
                    } catch (Exception ignored) { }
                }
                out.put("location", "Android/data/" + getContext().getPackageName()
                        + "/files/downloads/" + src.getName());
                call.resolve(out);
            }
        });
    }

    /** Stops the background I/O executor. */
    @Override
    protected void handleOnDestroy() {
        // shutdown lets copies already queued finish but accepts no new tasks.
        io.shutdown();
        super.handleOnDestroy();
    }

    /**
     * Copies the document into cacheDir under its display name. A cached file with the same name
     * is overwritten.
     */
    private File copyToCache(Uri uri) throws Exception {
        String name = queryName(uri);
        File imported = new File(getContext().getCacheDir(), name);
        // Kopie prüfen: gezählte Bytes müssen mit der Dateigröße übereinstimmen,
        // eine leere oder unvollständige Kopie wird verworfen.
        long copied = 0;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(imported)) {
            if (in == null) throw new Exception("Datei konnte nicht geöffnet werden.");
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) >= 0) {
                out.write(buf, 0, count);
                copied += count;
            }
            out.flush();
        }
        // Both the counted bytes and the file length must agree. For example, 10,000 bytes read
        // but 8,192 on disk deletes the copy, and so does a zero-byte file.
        if (copied == 0 || imported.length() == 0) {
            imported.delete();
            throw new Exception("Die gewählte Datei ist leer oder konnte nicht gelesen werden.");
        }
        if (imported.length() != copied) {
            imported.delete();
            throw new Exception("Datei wurde unvollständig kopiert — bitte erneut versuchen.");
        }
        return imported;
    }

    private String queryName(Uri uri) {
        String name = null;
        try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignored) { }
        // Keine rohen Pfadsegmente übernehmen (Pfad-Unwrap verhindern).
        if (name != null && !name.isEmpty()) name = new File(name).getName();
        // The fallback is "datei-" plus a random UUID when the provider has no usable name or the
        // name reduces to "..".
        if (name == null || name.isEmpty() || name.equals("..")) {
            name = "datei-" + UUID.randomUUID();
        }
        return name;
    }
}
