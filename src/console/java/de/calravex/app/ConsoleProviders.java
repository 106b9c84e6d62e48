package de.calravex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The system's providers the console stands in for: the document picker's answer, served through
 * a content URI with its display name, and MediaStore's Downloads collection.
 */
final class ConsoleProviders {

    static final String PICKER = "de.calravex.console.documents";

    private ConsoleProviders() { }

    static void install() {
        Robolectric.setupContentProvider(PickedDocuments.class, PICKER);
        Robolectric.setupContentProvider(MediaDownloads.class, MediaStore.AUTHORITY);
    }

    /** {"host":"pick","file":"/path","name":"shown.txt"} answers the open picker; "cancel":true cancels. */
    static void answerPicker(Activity activity, JSObject line) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
        if (open == null) throw new IllegalStateException("no picker is open");
        if (line.optBoolean("cancel", false)) {
            shadow.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = new File(line.getString("file", ""));
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        Uri uri = PickedDocuments.offer(file, line.getString("name", file.getName()));
        shadow.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Cursor nameRow(String name, long size) {
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[] {name, size});
        return c;
    }

    /** Documents the user picked: their bytes and display names. */
    public static final class PickedDocuments extends ReadOnlyProvider {
        private static final Map<String, File> FILES = new ConcurrentHashMap<>();
        private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

        static Uri offer(File file, String name) {
            String id = String.valueOf(FILES.size() + 1);
            FILES.put(id, file);
            NAMES.put(id, name);
            return Uri.parse("content://" + PICKER + "/document/" + id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = uri.getLastPathSegment();
            return FILES.containsKey(id) ? nameRow(NAMES.get(id), FILES.get(id).length()) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = FILES.get(uri.getLastPathSegment());
            if (f == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * MediaStore's Downloads: insert makes a pending entry under RELATIVE_PATH (a taken name gets
     * " (n)"), writing fills it, IS_PENDING 0 publishes it, delete removes it.
     */
    public static final class MediaDownloads extends ReadOnlyProvider {
        private static final Map<String, File> ENTRIES = new ConcurrentHashMap<>();
        private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
        private static File root;

        private static synchronized File root() throws IOException {
            if (root == null) root = Files.createTempDirectory("calravex-media").toFile();
            return root;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            try {
                File dir = new File(root(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                dir.mkdirs();
                String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
                int dot = name.lastIndexOf('.');
                File f = new File(dir, name);
                for (int n = 1; f.exists(); n++) {
                    f = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
                }
                f.createNewFile();
                String id = String.valueOf(NEXT_ID.getAndIncrement());
                ENTRIES.put(id, f);
                return uri.buildUpon().appendPath(id).build();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = ENTRIES.get(uri.getLastPathSegment());
            if (f == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File f = ENTRIES.get(uri.getLastPathSegment());
            return f == null ? null : nameRow(f.getName(), f.length());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            File f = ENTRIES.get(uri.getLastPathSegment());
            if (f == null) return 0;
            Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
            if (pending != null && pending == 0) {
                Console.host("mediaStore", new JSObject().put("published", f.getPath()).put("size", f.length()));
            }
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File f = ENTRIES.remove(uri.getLastPathSegment());
            return f != null && f.delete() ? 1 : 0;
        }
    }

    /** What the two providers need not do. */
    abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
