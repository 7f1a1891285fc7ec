/*
 * Tests Config under Robolectric against the real files sh3vr.ini and sh3.ini in the game folder.
 * Values set or stepped are read back through a second Config, so they must come from the files.
 * Other tests cover one page reset to its recommended values, stepping that stays in range,
 * editing a duplicated key in place, migrating old keys on load, and writing the files for a game
 * start.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * An unknown key fails the test, with the key as the message.
     */
    private static Options.Option option(String key) {
        for (Options.Option option : Options.ALL) if (option.key.equals(key)) return option;
        throw new AssertionError(key);
    }


    @Test
    public void changesOptionsPageByPageAndKeepsThem() throws Exception {
        Config config = new Config(RuntimeEnvironment.getApplication());
        config.set(option("seated"), "1");
        config.set(option("turn"), "0");
        config.step(option("resolution"), +1);
        config.step(option("player_height_cm"), -1);
        config.set(Options.GAME_THREADS, "1");

        // A fresh Config reads only the files, so these assertions show that each change was
        // written.
        Config again = new Config(RuntimeEnvironment.getApplication());
        assertEquals("1", again.get(option("seated")));
        assertEquals("0", again.get(option("turn")));
        assertEquals("1.05", again.get(option("resolution")));
        assertEquals("164", again.get(option("player_height_cm")));
        assertEquals("1", again.get(Options.GAME_THREADS));
        // GAME_THREADS goes to sh3.ini as a single cores line when that file did not exist.
        assertEquals("cores=1\n", Game.read("sh3.ini"));
        assertTrue(Game.read("sh3vr.ini").contains("\nseated = 1\n"));

        // Resetting VIEW restores seated but leaves resolution at 1.05, so resolution belongs to
        // another page; the PERFORMANCE reset brings it back to 1 and cores back to 3.
        again.recommended(Options.VIEW);
        assertEquals("0", again.get(option("seated")));
        assertEquals("0", again.get(option("turn")));
        assertEquals("1.05", again.get(option("resolution")));
        again.recommended(Options.PERFORMANCE);
        assertEquals("1", again.get(option("resolution")));
        assertEquals("cores=3\n", Game.read("sh3.ini"));
    }

    @Test
    public void stepsStayInRangeAndOnTheGrid() throws Exception {
        Config config = new Config(RuntimeEnvironment.getApplication());
        Options.Option resolution = option("resolution");
        config.set(resolution, "1.49");
        // From 1.49 a step up gives 1.5, not 1.54: the value stays on the 0.05 grid and under 1.5.
        config.step(resolution, +1);
        assertEquals("1.5", config.get(resolution));
        // Setting a value out of range stores 1 rather than the nearest bound.
        config.set(resolution, "7");
        assertEquals("1", config.get(resolution));
        config.set(resolution, "0.6");
        // 0.6 is the lowest value, so a step down keeps it.
        config.step(resolution, -1);
        assertEquals("0.6", config.get(resolution));
    }

    @Test
    public void keepsTheGameFileAndItsLastDuplicate() throws Exception {
        // sh3.ini holds cores twice; the later line wins when read, and only that line is
        // rewritten, keeping the comment, the section and width.
        Game.write(new File(Game.folder(), "sh3.ini"), "[video]\ncores=3 ; comment\ncores=1\nwidth=640\n".getBytes());
        Config config = new Config(RuntimeEnvironment.getApplication());
        assertEquals("1", config.get(Options.GAME_THREADS));
        config.set(Options.GAME_THREADS, "3");
        assertEquals("[video]\ncores=3 ; comment\ncores=3\nwidth=640\n", Game.read("sh3.ini"));
    }

    @Test
    public void migratesOldOptionFilesOnLoad() throws Exception {
        // Old keys are mapped as the assertions show: dynamic_cutscenes off becomes cutscenes 3
        // and is removed, sharpen 2 becomes 0, refresh_hz 72 becomes 120, grip_spot 1 becomes 3,
        // and defaults = 8 is added.
        Game.write(new File(Game.folder(), "sh3vr.ini"),
                "dynamic_cutscenes = off\nsharpen = 2\nrefresh_hz = 72\nseated = 1\ngrip_spot = 1\n".getBytes());
        Game.write(new File(Game.folder(), "sh3.ini"), "cores=1\n".getBytes());

        Config config = new Config(RuntimeEnvironment.getApplication());

        assertEquals("3", config.get(option("cutscenes")));
        assertEquals("0", config.get(option("sharpen")));
        assertEquals("120", config.get(option("refresh_hz")));
        assertEquals("1", config.get(option("seated")));
        assertEquals("3", config.get(Options.GAME_THREADS));
        String file = Game.read("sh3vr.ini");
        assertTrue(file, file.contains("\ndefaults = 8\n") && file.contains("\ngrip_spot = 3\n"));
        assertTrue(file, !file.contains("dynamic_cutscenes"));
    }

    @Test
    public void writesTheOptionFilesForTheGame() throws Exception {
        Config config = new Config(RuntimeEnvironment.getApplication());
        config.writeForGame(false);
        assertTrue(Game.read("sh3vr.ini").contains("\nvr = 0\n"));
        assertEquals("cores=3\n", Game.read("sh3.ini"));
    }
}
