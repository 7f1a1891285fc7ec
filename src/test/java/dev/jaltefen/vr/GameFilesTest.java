/*
 * Tests GameFiles and ExeCheck under Robolectric with Game's files and its small Windows program.
 * GameFiles.check must move a nested game up, accept an exe whose data pages match, and report
 * missing files, wrong sizes and a foreign exe. GameFiles.settle must leave a deep or already
 * settled game alone. ExeCheck.compare compares an image page by page with a reference built here
 * from CRC32s, and refuses another address or another section layout.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private static GameFiles.Check check() throws Exception {
        return GameFiles.check(RuntimeEnvironment.getApplication());
    }

    @Test
    public void checksTheGameMovedUpFromItsExtraFolders() throws Exception {
        // Two folders deep: the check moves the files up and removes the emptied Games folder.
        Game.lay(new File(Game.folder(), "Games/SH3"));

        GameFiles.Check check = check();

        assertTrue(check.ready());
        assertTrue(new File(Game.folder(), "sh3.exe").isFile());
        assertFalse(new File(Game.folder(), "Games").exists());
        assertEquals("The game was in the folder \"Games/SH3\" inside the game folder: moved up (2 files and"
                + " folders).\nAll 2 files are there and sh3.exe is the tests' build.", check.summary());
    }

    @Test
    public void settleLeavesAGameInPlaceAndLooksNoDeeperThanTwoFolders() throws Exception {
        File folder = Game.folder();
        // Three folders deep is past the search, so settle returns "" and moves nothing.
        Game.lay(new File(folder, "a/b/c"));
        assertEquals("", GameFiles.settle(folder));
        assertTrue(new File(folder, "a/b/c/sh3.exe").isFile());

        Game.lay(folder);
        assertEquals("", GameFiles.settle(folder));
    }

    @Test
    public void acceptsAChangedExeByItsDataPages() throws Exception {
        Game.lay(Game.folder());
        // Not the listed bytes, so the SHA-1 fails; the check accepts the exe because all its data
        // pages match.
        Game.write(new File(Game.folder(), "sh3.exe"), Game.pe(0x3F55A000L));

        GameFiles.Check check = check();

        assertTrue(check.ready());
        assertEquals(0, check.exeData.pagesChanged);
        assertTrue(check.summary(), check.summary().contains("the exe's data is the build's."));
    }

    @Test
    public void reportsMissingFilesWrongSizesAndAnotherExe() throws Exception {
        // Upper-case names: DATA/PIC.ARC counts as data/pic.arc, being reported for its size (7
        // bytes, not 4) rather than as missing.
        Game.write(new File(Game.folder(), "SH3.EXE"), "another program".getBytes());
        Game.write(new File(Game.folder(), "DATA/PIC.ARC"), "picture".getBytes());

        GameFiles.Check check = check();

        assertFalse(check.ready());
        String summary = check.summary();
        assertTrue(summary, summary.startsWith("sh3.exe is not the game's 2003-09-03 build, the one this port runs"
                + " (15 bytes, built ?): it is not a Windows program"));
        assertTrue(summary, summary.contains("1 of 2 files missing: data/bgm/track.kt\n"));
        assertTrue(summary, summary.endsWith("stop the game): data/pic.arc"));
    }

    /** The list's reference for Game.pe, with each page's CRC taken from the given image. */
    private static ExeCheck.Reference reference(byte[] image, int pages) {
        ExeCheck.Reference reference = new ExeCheck.Reference();
        // The list's lines as ExeCheck reads them: image base and size, then the section's name,
        // address and two sizes, then one line per page.
        reference.add("base 400000 4000".split(" "));
        reference.add("section .data 1000 2000 2000".split(" "));
        for (int i = 0; i < pages; i++) {
            CRC32 crc = new CRC32();
            // Page i covers file bytes 0x200 + i*0x100 and sits at address 0x1000 + i*0x100; page
            // 3, for example, is file bytes 0x500 to 0x5FF at 0x1300.
            crc.update(image, 0x200 + i * 0x100, 0x100);
            reference.add(new String[] {"page", Integer.toHexString(0x1000 + i * 0x100), "100",
                    Long.toHexString(crc.getValue())});
        }
        return reference;
    }

    @Test
    public void comparesAnExeWithTheBuildPageByPage() {
        byte[] exe = Game.pe(0);
        ExeCheck.Reference reference = reference(exe, 16);
        assertTrue(ExeCheck.compare(exe, reference).sameBuild());

        // Flipping one bit in every data byte changes all 16 listed pages, yet compare still calls
        // it the same build; the first change is at 0x1000.
        for (int i = 0x200; i < exe.length; i++) exe[i] ^= 1;
        ExeCheck.Result changed = ExeCheck.compare(exe, reference);
        assertTrue(changed.sameBuild());
        assertEquals(16, changed.pagesChanged);
        assertEquals(0x1000, changed.firstChanged);

        // A reference built from the unchanged image with 17 pages sees all 17 changed, and
        // compare refuses the exe.
        ExeCheck.Result another = ExeCheck.compare(exe, reference(Game.pe(0), 16 + 1));
        assertFalse(another.sameBuild());
        assertTrue(another.why, another.why.startsWith("its data differs from the 2003-09-03 build's in 17 of 17"));
    }

    @Test
    public void refusesAnExeOfAnotherLayout() {
        ExeCheck.Reference reference = reference(Game.pe(0), 1);
        byte[] moved = Game.pe(0);
        // Moves the image base to 0x10000000, away from the reference's 0x400000.
        Game.put(moved, 0x40 + 52, 0x10000000);
        assertEquals("it is a program for another address (another build)", ExeCheck.compare(moved, reference).why);

        byte[] small = Game.pe(0);
        // Shrinks the section's stored size and its size in memory to 0x100, so the layout no
        // longer matches the reference.
        Game.put(small, 0x40 + 24 + 0xE0 + 16, 0x100);
        Game.put(small, 0x40 + 24 + 0xE0 + 8, 0x100);
        ExeCheck.Result result = ExeCheck.compare(small, reference);
        assertFalse(result.layout);
        assertEquals("its data is laid out differently (another build)", result.why);
    }
}
