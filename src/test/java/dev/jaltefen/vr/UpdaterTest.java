/*
 * Robolectric tests of the updater inside the launcher, each run with Updater.network on and a
 * GitHub object opened on a release tag and an asset file. The shared static Updater.STATE is
 * reset before each test. Every start and tap is followed by LauncherStart.settle, so the
 * updater's worker has finished and its posted updates have run before the screen, the status or
 * the started intents are checked. Install runs twice: first without the permission to install
 * packages, then with it.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void online() {
        Updater.network = true;
        // STATE is static, so a tag or ready flag left by an earlier test would change what the
        // launcher shows at start.
        Updater.STATE.tag = null;
        Updater.STATE.ready = false;
    }

    private static LauncherActivity start() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        LauncherStart.settle();
        return launcher;
    }

    private static void tap(LauncherActivity launcher, String button) throws Exception {
        LauncherActivityTest.tap(launcher, button);
        LauncherStart.settle();
    }

    @Test
    public void findsTheNextVersionAtStart() throws Exception {
        try (GitHub github = new GitHub("v0.1.19", GitHub.UPDATE.getPath())) {
            String screen = LauncherStart.screen(start());
            // The version is shown without the tag's "v", and the size rounds down to 0 MB.
            assertTrue(screen, screen.contains("\nVersion 0.1.19 is available (0 MB). Your game files, saves and"
                    + " settings are kept.\n[Check for updates]\n[Install 0.1.19]\n"));
        }
    }

    @Test
    public void downloadsTheUpdateAndHandsItToTheInstaller() throws Exception {
        try (GitHub github = new GitHub("v0.1.19", GitHub.UPDATE.getPath())) {
            LauncherActivity launcher = start();
            // Android's package parser, which Robolectric lacks, reads this from the APK.
            PackageInfo archive = new PackageInfo();
            // Set for download.part in the cache's update folder, the path a download is in before
            // it is handed on.
            archive.packageName = "dev.jaltefen.vr";
            archive.setLongVersionCode(20);
            shadowOf(launcher.getPackageManager()).setPackageArchiveInfo(
                    new File(launcher.getCacheDir(), "update/download.part").getPath(), archive);

            tap(launcher, "Install 0.1.19");
            Intent allow = shadowOf(launcher).getNextStartedActivity();
            // Without the permission to install packages, Install first sends the player to this
            // app's unknown-sources setting.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
            assertEquals("package:dev.jaltefen.vr", allow.getDataString());

            shadowOf(launcher.getPackageManager()).setCanRequestPackageInstalls(true);
            tap(launcher, "Install 0.1.19");
            Intent install = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // Once allowed, the installer is opened on UpdateProvider's URI, and the bytes behind
            // it must equal the served file.
            assertEquals(UpdateProvider.URI, install.getData());
            try (InputStream in = launcher.getContentResolver().openInputStream(install.getData())) {
                assertArrayEquals(Files.readAllBytes(GitHub.UPDATE.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void saysWhenNoReleaseIsOutAndSkipsARecentCheck() throws Exception {
        ActivityController<LauncherActivity> controller;
        try (GitHub none = new GitHub()) {
            controller = Robolectric.buildActivity(LauncherActivity.class).setup();
            LauncherStart.settle();
            assertEquals("No release is published yet. You have 0.1.18.", Updater.status(controller.get()));
        }
        try (GitHub github = new GitHub("v0.1.19", GitHub.UPDATE.getPath())) {
            // Though a release is out now, pausing and resuming must not check again so soon after
            // the last check.
            controller.pause().resume();
            LauncherStart.settle();
            assertEquals("No release is published yet. You have 0.1.18.", Updater.status(controller.get()));

            // A check asked for by hand does go out and finds the release.
            tap(controller.get(), "Check for updates");
            assertTrue(Updater.status(controller.get()).startsWith("Version 0.1.19 is available"));
        }
        tap(controller.get(), "Check for updates automatically");
        // The option was on, and one tap turns it off.
        assertFalse(Updater.automatic(controller.get()));
    }

    @Test
    public void refusesAReleaseWithoutItsApk() throws Exception {
        // The asset name lacks the version, so it is not the JalteFenVR-0.1.19.apk that
        // UpdatePolicy.asset expects for this tag.
        File other = new File(temp.getRoot(), "JalteFenVR.apk");
        Files.copy(GitHub.UPDATE.toPath(), other.toPath());
        try (GitHub github = new GitHub("v0.1.19", other.getPath())) {
            assertEquals("Could not check for updates (the release v0.1.19 has no JalteFenVR-0.1.19.apk)."
                    + " The game still plays.", Updater.status(start()));
            // A refused release leaves no tag behind for Install to act on.
            assertNull(Updater.STATE.tag);
        }
    }

    @Test
    public void refusesADownloadThatDoesNotMatchItsDigest() throws Exception {
        File apk = new File(temp.getRoot(), GitHub.UPDATE.getName());
        Files.copy(GitHub.UPDATE.toPath(), apk.toPath());
        try (GitHub github = new GitHub("v0.1.19", apk.getPath())) {
            LauncherActivity launcher = start();
            byte[] bytes = Files.readAllBytes(apk.toPath());
            // One bit flips only after start() has read the release, so the digest the updater
            // holds is of the original bytes.
            bytes[bytes.length / 2] ^= 1;
            Files.write(apk.toPath(), bytes);

            tap(launcher, "Install 0.1.19");
            assertEquals("Update not installed: the download does not match the release's checksum."
                    + " This version is unchanged.", Updater.status(launcher));
            // No installer or setting page may open, and no update file may be left for
            // UpdateProvider to serve.
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertFalse(UpdateProvider.apk(launcher).exists());
        }
    }
}
