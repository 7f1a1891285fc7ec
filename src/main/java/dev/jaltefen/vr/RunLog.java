package dev.jaltefen.vr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The run log: dated lines in a text file in the game folder, where the player reads them over USB. */
final class RunLog {
    private static final String TAG = "JalteFenVR";
    static final String NAME = "run_log.txt";

    private RunLog() {}

    /** Appends one dated line to the log and logs it too. */
    static synchronized void note(Context context, String text) {
        Log.i(TAG, text);
        File folder = GameFiles.folder(context);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + text + "\n";
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);
            try (OutputStream out = new FileOutputStream(new File(folder, NAME), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.w(TAG, "run log not written", e);
        }
    }
}
