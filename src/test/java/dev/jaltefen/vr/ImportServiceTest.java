/*
 * Runs ImportService under Robolectric the way Android would. ImportService.start only records a
 * service intent; runStartedService then builds the service from that intent, starts it and waits
 * until STATE.running is false. The tests cover a .zip with its top folder taken off, a .zip entry
 * whose path climbs out of the game folder, and saves copied from a document tree into savedata.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportServiceTest {
    /**
     * Holds the sources, outside the game folder, and is deleted after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Starts the copy as the launcher does, then runs the service that Android was asked for. */
    static void copy(Uri source, String mode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImportService.start(app, source, mode);
        runStartedService();
    }

    /** Android's part: runs the service that the app asked for. */
    static void runStartedService() throws Exception {
        // Robolectric records started services instead of running them; this takes the intent that
        // ImportService.start sent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
        // Game.await checks up to 200 times, 50 ms apart (about 10 s), running the main looper
        // meanwhile, then one more second.
        Game.await(() -> !ImportService.STATE.running);
    }

    private Uri zipFile(String... entries) throws Exception {
        File zip = temp.newFile("game.zip");
        Files.write(zip.toPath(), Game.zip(entries));
        return Uri.fromFile(zip);
    }

    @Test
    public void copiesTheGameFromAZipTakingOffItsFolder() throws Exception {
        // The SH3 folder is taken off, so the files land directly in the game folder; three files
        // are copied, and the check counts only the two data files.
        copy(zipFile("SH3/sh3.exe", new String(Game.EXE, StandardCharsets.US_ASCII),
                "SH3/data/pic.arc", "pic.", "SH3/data/bgm/track.kt", "kt!"), ImportService.MODE_ZIP);

        assertNull(ImportService.STATE.failure);
        assertTrue(new File(Game.folder(), "data/bgm/track.kt").isFile());
        assertEquals("3 files copied. All 2 files are there and sh3.exe is the tests' build.",
                ImportService.STATE.done);
        String log = new String(Files.readAllBytes(new File(Game.folder(), RunLog.NAME).toPath()),
                StandardCharsets.UTF_8);
        // The done message is also the last line of the run log, after the date and " import: ".
        assertTrue(log, log.endsWith(" import: " + ImportService.STATE.done + "\n"));
    }

    @Test
    public void refusesAZipEntryThatClimbsOutOfTheGameFolder() throws Exception {
        // With SH3 taken off, "../../outside.txt" points above the game folder; the copy must fail
        // with that path and write nothing there.
        copy(zipFile("SH3/sh3.exe", "x", "SH3/../../outside.txt", "x"), ImportService.MODE_ZIP);

        assertEquals("The copy stopped: the .zip names a file outside the game folder: SH3/../../outside.txt",
                ImportService.STATE.failure);
        assertFalse(new File(Game.folder().getParentFile(), "outside.txt").exists());
        assertNull(ImportService.STATE.done);
    }

    @Test
    public void copiesOnlyTheSavesIntoSavedata() throws Exception {
        File saves = temp.newFolder("saves");
        Game.write(new File(saves, "sh3save.dat"), new byte[] {1, 2, 3});
        Game.write(new File(saves, "slot/2.dat"), new byte[] {4});

        // FolderProvider serves the saves folder as a picked tree; both files, the nested
        // slot/2.dat included, go under savedata, and no game files are copied.
        copy(FolderProvider.tree(saves), ImportService.MODE_SAVES);

        assertEquals("2 save files copied into the game's savedata folder.", ImportService.STATE.done);
        assertEquals(3, new File(Game.folder(), "savedata/sh3save.dat").length());
        assertTrue(new File(Game.folder(), "savedata/slot/2.dat").isFile());
        assertFalse(new File(Game.folder(), "sh3.exe").exists());
    }
}
