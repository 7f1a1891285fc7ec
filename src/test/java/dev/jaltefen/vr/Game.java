package dev.jaltefen.vr;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The tests' game, as src/test/assets/game_files.txt lists it. */
final class Game {
    /** The sh3.exe accepted by its SHA-1. */
    static final byte[] EXE = "MZ: the tests' sh3.exe".getBytes(StandardCharsets.US_ASCII);
    /** The game's data files, with the sizes that the list gives. */
    static final String[][] FILES = {{"data/pic.arc", "pic."}, {"data/bgm/track.kt", "kt!"}};

    private Game() {}

    static File folder() {
        return GameFiles.folder(RuntimeEnvironment.getApplication());
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** The whole game under a folder: sh3.exe and its data files. */
    static void lay(File folder) throws IOException {
        write(new File(folder, "sh3.exe"), EXE);
        for (String[] file : FILES) write(new File(folder, file[0]), file[1].getBytes(StandardCharsets.US_ASCII));
    }

    /** A .zip of named entries. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.US_ASCII));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A small Windows program: image base 0x400000, one section ".data" at 0x1000 of 0x2000 bytes
     * (a byte pattern), stored from 0x200 in the file; the list's base, section and pages match it.
     */
    static byte[] pe(long timestamp) {
        byte[] b = new byte[0x2200];
        b[0] = 'M';
        b[1] = 'Z';
        put(b, 0x3C, 0x40);
        put(b, 0x40, 0x00004550);
        b[0x46] = 1; // one section
        put(b, 0x48, timestamp);
        b[0x54] = (byte) 0xE0; // optional header size
        put(b, 0x40 + 52, 0x400000);
        put(b, 0x40 + 80, 0x4000);
        int table = 0x40 + 24 + 0xE0;
        System.arraycopy(".data".getBytes(StandardCharsets.US_ASCII), 0, b, table, 5);
        put(b, table + 8, 0x2000);
        put(b, table + 12, 0x1000);
        put(b, table + 16, 0x2000);
        put(b, table + 20, 0x200);
        for (int i = 0x200; i < b.length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    static void put(byte[] b, int offset, long value) {
        for (int k = 0; k < 4; k++) b[offset + k] = (byte) (value >> (8 * k));
    }

    /** Waits for a worker thread to finish, running the main looper meanwhile and a second after. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // the launcher looks again every half second
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("the worker finished", done.getAsBoolean());
    }
}
