/*
 * Drives LauncherActivity under Robolectric by finding views by the start of their text and
 * clicking them, then checks the screen as LauncherStart.screen renders it, the files Game reads
 * back and the intents the activity starts. Each test first sets the static Updater.network flag
 * to false. The copy test hands the folder picker's result back by hand, runs the started import
 * service and waits in LauncherStart.settle until the import and the updater are idle before
 * reading the screen.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so picked folders never
     * carry over between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void offline() {
        Updater.network = false;
    }

    /** The first view whose text starts so. */
    private static View find(View view, String start) {
        // Depth first: a matching TextView is returned before any child is searched, and Button
        // extends TextView, so buttons and check boxes match by their label.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        // With no match, tap gets null and fails with a NullPointerException at isEnabled rather
        // than with an assertion message.
        return null;
    }

    static void tap(Activity activity, String start) {
        View view = find(activity.findViewById(android.R.id.content), start);
        // Fails with "<start> is enabled" instead of clicking a disabled view, whose click would
        // otherwise do nothing and leave the test to fail later for a less clear reason.
        assertTrue(start + " is enabled", view.isEnabled());
        view.performClick();
    }


    @Test
    public void startShowsTheGameFolderAndItsCheck() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String screen = LauncherStart.screen(launcher);
        // Nothing has been laid in Game.folder() yet, so the check reports both required files
        // missing.
        assertTrue(screen, screen.contains("over USB):\n" + Game.folder() + "\nsh3.exe is not there.\n2 of 2 files missing"));
        assertTrue(screen, screen.contains("[Play] (disabled)\n"));
    }

    @Test
    public void copiesTheGameFromTheFolderThePlayerPicks() throws Exception {
        File picked = temp.newFolder("SH3");
        Game.lay(picked);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);

        tap(launcher, "Copy the game from a folder");
        // The tap must have started a document-tree picker for a result; its intent is needed
        // again to route the answer back.
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers as if the player picked the folder, passing the tree URI that FolderProvider
        // makes for it.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.tree(picked)));
        ImportServiceTest.runStartedService();
        LauncherStart.settle();

        String screen = LauncherStart.screen(launcher);
        // The copy counts 3 files while the check needs 2, so more is copied than the check
        // requires.
        assertTrue(screen, screen.contains("\n3 files copied. All 2 files are there and sh3.exe is the tests' build.\n"));
        assertTrue(screen, screen.contains("\n[Play]\n"));
    }

    @Test
    public void changesAnOptionOnItsPage() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The label carries the current value, so tapping "Seated: Off" turns it on and rewrites
        // sh3vr.ini.
        tap(launcher, "Seated: Off");
        assertTrue(Game.read("sh3vr.ini").contains("\nseated = 1\n"));
        assertTrue(LauncherStart.screen(launcher).contains("Seated: On"));
    }

    @Test
    public void playsFlatWithTheGameFolder() throws Exception {
        Game.lay(Game.folder());
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The newline keeps this from matching other texts that merely start with "VR"; the test
        // expects the tap to write vr = 0.
        tap(launcher, "VR\n");
        tap(launcher, "Play");

        assertTrue(Game.read("sh3vr.ini").contains("\nvr = 0\n"));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Game.folder().getPath(), started.getStringExtra(QuestGameActivity.EXTRA_GAME_DIR));
        QuestGameActivity game = Robolectric.buildActivity(QuestGameActivity.class, started).setup().get();
        // The game activity passes only the folder path as its arguments.
        assertArrayEquals(new String[] {Game.folder().getPath()}, game.getArguments());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // The game must have asked for audio focus with game usage.
        assertEquals(AudioAttributes.USAGE_GAME,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
    }
}
