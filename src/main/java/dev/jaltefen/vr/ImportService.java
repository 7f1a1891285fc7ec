/*
 * Copies the game or the saves into the app's game folder on a worker thread under a foreground
 * service, publishing progress through the static STATE that other threads poll. start resets
 * STATE and launches the service; onStartCommand posts the notification, marks the copy running
 * and hands the source to run. run either unzips a .zip, or walks a document tree twice: once to
 * sum sizes for a percentage, once to copy. Every file goes through copy, which writes a .part
 * file and renames it. A game copy ends with GameFiles.check's summary in STATE.done; an exception
 * ends in STATE.failure.
 */
package dev.jaltefen.vr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The copy of the game out of the game's source, on its own thread in a foreground service.
 * <p>
 * A folder-tree source is copied document by document. A .zip is extracted on the spot into the
 * game folder.
 */
public final class ImportService extends Service {
    static final String EXTRA_URI = "uri";
    static final String EXTRA_MODE = "mode";
    static final String MODE_FOLDER = "folder";
    static final String MODE_ZIP = "zip";
    /** Nothing to copy but the saves, into the game's savedata folder. */
    static final String MODE_SAVES = "saves";
    private static final String CHANNEL = "import";
    private static final String TAG = "JalteFenVR";

    /** The copy's progress and outcome, read from other threads. */
    static final class State {
        /**
         * True from start until onStartCommand sets running.
         */
        volatile boolean starting;
        volatile boolean running;
        volatile String step = "";
        volatile String detail = "";
        volatile int percent;
        /**
         * failure and done stay null while a copy runs; start clears both.
         */
        volatile String failure;
        volatile String done;
    }

    /**
     * One state for the whole process, unlike the per-instance counters below.
     */
    static final State STATE = new State();

    /** Resets the state and starts the copy as a foreground service; nothing while a copy runs. */
    static void start(Context context, Uri source, String mode) {
        // A start during a copy is ignored; onStartCommand checks running again.
        if (STATE.running) return;
        STATE.starting = true;
        STATE.failure = null;
        STATE.done = null;
        STATE.percent = 0;
        STATE.step = "Starting";
        STATE.detail = "";
        Intent intent = new Intent(context, ImportService.class)
                .putExtra(EXTRA_URI, source.toString()).putExtra(EXTRA_MODE, mode);
        // A service started this way must call startForeground soon after, which onStartCommand
        // does before anything else.
        context.startForegroundService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications != null) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Copying the game",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder running = new Notification.Builder(this, CHANNEL)
                .setContentTitle("Silent Hill 3 Quest VR")
                .setContentText("Copying the game files")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true);
        // Called before the early return so every start meets the foreground requirement, even one
        // that is then ignored.
        startForeground(1, running.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // A null intent or a copy already running does nothing more; START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        if (intent == null || STATE.running) return START_NOT_STICKY;
        Uri source = Uri.parse(intent.getStringExtra(EXTRA_URI));
        String mode = intent.getStringExtra(EXTRA_MODE);
        // Set on the main thread before the worker starts, so a later onStartCommand sees it.
        STATE.running = true;
        STATE.starting = false;
        new Thread(() -> {
            try {
                run(source, mode);
            } catch (Exception e) {
                Log.e(TAG, "import failed", e);
                STATE.failure = "The copy stopped: " + e.getMessage();
            } finally {
                // Cleared in finally, so a copy can be started again after a failure; the
                // notification is removed and the service stops.
                STATE.running = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }, "import").start();
        return START_NOT_STICKY;
    }

    /**
     * Per-copy counters, reset by run and written only by the worker thread: total is the expected
     * bytes (-1 for a .zip), copied the bytes written, files the files finished.
     */
    private long total;
    private long copied;
    private int files;

    private void run(Uri source, String mode) throws IOException {
        total = 0;
        copied = 0;
        files = 0;
        // Saves go into savedata inside the game folder; the folder and zip modes write into the
        // game folder itself.
        File folder = MODE_SAVES.equals(mode) ? GameFiles.saves(this) : GameFiles.folder(this);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot make " + folder);
        if (MODE_ZIP.equals(mode)) {
            STATE.step = "Copying from the .zip";
            unzip(source, folder);
        } else {
            ContentResolver resolver = getContentResolver();
            // The tree's root document's children are copied, so the picked folder's contents land
            // directly in folder.
            String root = DocumentsContract.getTreeDocumentId(source);
            STATE.step = "Counting the files";
            // A full pass over the tree first gives total, so copy can show a percentage.
            total = size(resolver, source, root);
            STATE.step = MODE_SAVES.equals(mode) ? "Copying the saves" : "Copying the game";
            copyTree(resolver, source, root, folder);
        }
        STATE.percent = 100;
        // Saves are not checked against the manifest.
        if (MODE_SAVES.equals(mode)) {
            STATE.done = files + " save files copied into the game's savedata folder.";
            RunLog.note(this, "import: " + STATE.done);
            return;
        }
        STATE.step = "Checking the files";
        GameFiles.Check check = GameFiles.check(this);
        STATE.done = files + " files copied. " + check.summary();
        RunLog.note(this, "import: " + STATE.done);
    }

    private static final String[] COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE};

    /**
     * Sums the sizes of every non-directory below document, recursing into directories; a negative
     * size counts as 0.
     */
    private long size(ContentResolver resolver, Uri tree, String document) {
        long bytes = 0;
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, document), COLUMNS, null, null, null)) {
            // A null cursor counts as an empty folder.
            while (children != null && children.moveToNext()) {
                bytes += DocumentsContract.Document.MIME_TYPE_DIR.equals(children.getString(2))
                        ? size(resolver, tree, children.getString(0)) : Math.max(0, children.getLong(3));
            }
        }
        return bytes;
    }

    private void copyTree(ContentResolver resolver, Uri tree, String document, File folder) throws IOException {
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, document), COLUMNS, null, null, null)) {
            while (children != null && children.moveToNext()) {
                String name = safeName(children.getString(1));
                if (name == null) continue; // never a name shaped like a path or one that climbs
                File out = new File(folder, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(children.getString(2))) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("cannot make " + out);
                    copyTree(resolver, tree, children.getString(0), out);
                    continue;
                }
                // Clamped as in size, keeping copied in step with total.
                long size = Math.max(0, children.getLong(3));
                // a file the copy already made, the size the document says: not copied again
                if (out.isFile() && out.length() == size && size > 0) {
                    // Counting a skipped file into copied keeps the percentage right when a
                    // stopped copy is run again. An empty file is always copied again.
                    copied += size;
                    files++;
                    continue;
                }
                // Document IDs are opaque, so the child's URI is rebuilt from the tree and its ID.
                Uri child = DocumentsContract.buildDocumentUriUsingTree(tree, children.getString(0));
                try (InputStream in = resolver.openInputStream(child)) {
                    // openInputStream can return null when the provider has nothing to give.
                    if (in == null) throw new IOException("cannot read " + name);
                    copy(in, out, name);
                }
            }
        }
    }

    /**
     * "..", "a/b" or "a\b" give null; a plain name such as "data" passes unchanged.
     */
    private static String safeName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\")) return null;
        return name;
    }

    private void unzip(Uri source, File folder) throws IOException {
        // The trailing separator keeps a sibling such as game2 from passing the startsWith test
        // meant for game.
        String root = folder.getCanonicalPath() + File.separator;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("cannot read the .zip");
            // -1 makes copy show megabytes so far instead of a percentage.
            total = -1; // a .zip has no size the steps could be measured against
            try (ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                String prefix = null;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName().replace('\\', '/');
                    // Decided once, from the first entry only. A first entry Game/sh3.exe sets the
                    // prefix Game/, stripped from every later entry starting with it. A first
                    // entry data/x or a bare file name leaves the prefix empty.
                    if (prefix == null) {
                        // a .zip holds the game's folder, or the folder's contents: a wrapping
                        // folder named by the first entry is taken off
                        int at = name.indexOf('/');
                        String first = at > 0 ? name.substring(0, at) : "";
                        prefix = first.equalsIgnoreCase("data") || first.equalsIgnoreCase("savedata")
                                || first.isEmpty() ? "" : first + "/";
                    }
                    // Stripping is case-sensitive; entries outside the prefix keep their full
                    // name.
                    if (!prefix.isEmpty() && name.startsWith(prefix)) name = name.substring(prefix.length());
                    // The wrapping folder's own entry becomes empty and is skipped.
                    if (name.isEmpty()) continue;
                    File out = new File(folder, name);
                    // Canonical paths resolve .. and links, so an entry such as ../x stops the
                    // whole unzip with an IOException.
                    if (!out.getCanonicalPath().startsWith(root))
                        throw new IOException("the .zip names a file outside the game folder: " + entry.getName());
                    if (entry.isDirectory()) {
                        // The result of mkdirs is ignored; a failure surfaces when a file inside
                        // needs this parent.
                        out.mkdirs();
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("cannot make " + parent);
                    // ZipInputStream's read returns -1 at the end of the current entry, so copy
                    // takes exactly one entry.
                    copy(zip, out, name);
                }
            }
        }
    }

    private void copy(InputStream in, File out, String name) throws IOException {
        // written beside the target first, so an interrupted copy is a file to redo, never a
        // half-made file the game then reads
        File partial = new File(out.getPath() + ".part");
        // A 1 MiB buffer; each block read updates copied and STATE.
        byte[] block = new byte[1 << 20];
        try (OutputStream sink = new FileOutputStream(partial)) {
            for (int got; (got = in.read(block)) > 0; ) {
                sink.write(block, 0, got);
                copied += got;
                STATE.detail = name;
                // Capped at 99, so 100 appears only once run has finished. 700 MB copied of 1400
                // MB gives 50.
                STATE.percent = total > 0 ? (int) Math.min(99, copied * 100 / total) : 0;
                // Shifting by 20 gives whole mebibytes, so 3,500,000 bytes shows 3 MB.
                if (total <= 0) STATE.detail = name + " (" + (copied >> 20) + " MB so far)";
            }
        }
        // renameTo is not guaranteed to replace an existing file, so an old target is deleted
        // first.
        if (out.exists() && !out.delete()) throw new IOException("cannot replace " + out);
        // files counts only finished renames. A .part left by an earlier failure is truncated and
        // rewritten by the next attempt.
        if (!partial.renameTo(out)) throw new IOException("cannot finish " + out);
        files++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: no binding is offered.
        return null;
    }
}
