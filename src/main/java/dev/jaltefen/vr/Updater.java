/*
 * Checks GitHub's latest release for this app, downloads the matching APK and hands it to
 * Android's installer. check fetches the release JSON through fetch and open on a worker thread,
 * picks the asset UpdatePolicy names for the tag, and validates its digest, address, size and
 * version. If the release is newer, check stores its tag, url, digest and size in STATE. download
 * snapshots those fields and streams the file into a partial file while hashing it. After
 * checkPackage passes, it renames the file to the provider's APK and calls install on the UI
 * thread. Both workers report through the persisted "status" text, and both skip while STATE.busy
 * is set.
 */
package dev.jaltefen.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Updates the app from GitHub Releases. */
final class Updater {
    private static final String TAG = "JalteFenVR";

    static final String PREFS = "updates";
    /**
     * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000. maybeCheck waits this long
     * between checks.
     */
    private static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L;

    private Updater() {}

    /**
     * When false, maybeCheck, check and download all return without starting anything.
     */
    static volatile boolean network = true;

    /**
     * One shared instance. Its fields are volatile so the UI thread sees what the worker threads
     * write.
     */
    static final State STATE = new State();

    /** Written by a worker thread, read by the UI thread. */
    static final class State {
        volatile boolean busy;
        /**
         * -1 means no download is running. download sets it to 0, updates it per chunk and resets
         * it to -1 when it ends.
         */
        volatile int percent = -1;
        /**
         * null means nothing newer is known, and download then returns at once.
         */
        volatile String tag;
        volatile String url;
        volatile String digest;
        volatile long size;
        /**
         * Set only after a verified APK has been renamed into place. check clears it when a
         * different tag appears.
         */
        volatile boolean ready;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean automatic(Context context) {
        // Defaults to on when the user has never changed it.
        return prefs(context).getBoolean("automatic", true);
    }

    static void setAutomatic(Context context, boolean value) {
        prefs(context).edit().putBoolean("automatic", value).apply();
    }

    /** The updater's last announcement. */
    static String status(Context context) {
        // Text shown before any check has stored a status.
        return prefs(context).getString("status", "Not checked yet.");
    }

    private static void status(Context context, String message) {
        // Persisted so status(Context) can return the latest message later, including after a
        // restart.
        Log.i(TAG, "update: " + message);
        prefs(context).edit().putString("status", message).apply();
    }

    /** Checks only when automatic updates are on and the last check is old enough. */
    static void maybeCheck(Activity activity, Runnable refreshUi) {
        long now = System.currentTimeMillis();
        long last = prefs(activity).getLong("last_check", 0);
        // last > now covers a clock set backwards; otherwise a future timestamp would block checks
        // until the clock caught up. Example: a last check 3 hours ago is skipped, and one 7 hours
        // ago runs.
        if (network && automatic(activity) && (last > now || now - last >= CHECK_INTERVAL)) {
            check(activity, refreshUi);
        }
    }

    static void check(Activity activity, Runnable refreshUi) {
        // check and download share busy, so neither starts while the other runs.
        if (!network || STATE.busy) {
            return;
        }
        // The worker writes preferences through the application context. The activity is kept only
        // for runOnUiThread.
        Context app = activity.getApplicationContext();
        STATE.busy = true;
        status(app, "Checking for updates...");
        new Thread(() -> {
            try {
                // Recorded first: no matter what follows, the network gets a rest.
                prefs(app).edit().putLong("last_check", System.currentTimeMillis()).apply();
                // The answer is capped at 1 << 20 = 1,048,576 bytes. A 404 from this endpoint
                // arrives as NotFound and is reported below.
                JSONObject release =
                        new JSONObject(new String(fetch(
                                "https://api.github.com/repos/example-owner/example-repo/releases/latest",
                                1 << 20), StandardCharsets.UTF_8));
                String tag = release.optString("tag_name");
                // The asset's name depends on the tag. null means the tag is not one this app
                // installs.
                String assetName = UpdatePolicy.asset(tag);
                if (release.optBoolean("draft")
                        || release.optBoolean("prerelease")
                        || assetName == null) {
                    throw new IOException("the latest release (" + tag
                            + ") is not one this app installs");
                }
                JSONObject asset = null;
                JSONArray assets = release.getJSONArray("assets");
                // Every asset is scanned. A second asset with the same name is rejected, so the
                // choice is never ambiguous.
                for (int i = 0; i < assets.length(); ++i) {
                    if (assetName.equals(assets.getJSONObject(i).optString("name"))) {
                        if (asset != null) {
                            throw new IOException("the release has two " + assetName);
                        }
                        asset = assets.getJSONObject(i);
                    }
                }
                if (asset == null) {
                    throw new IOException("the release " + tag + " has no " + assetName);
                }
                String url = asset.getString("browser_download_url");
                String digest = asset.optString("digest");
                long size = asset.optLong("size");
                // The size must lie between 1 byte and 256L << 20 = 268,435,456 bytes. The
                // digest's form is judged by UpdatePolicy, and download later compares it against
                // "sha256:" plus the hex hash.
                if (!UpdatePolicy.digest(digest) || !UpdatePolicy.allowedUrl(url)
                        || size <= 0 || size > (256L << 20)) {
                    throw new IOException("the release's APK has no checksum to check it by");
                }
                if (!UpdatePolicy.newer(tag, BuildConfig.VERSION_NAME)) {
                    // Clearing the tag makes a later download call do nothing.
                    STATE.tag = null;
                    status(app, "Up to date: " + BuildConfig.VERSION_NAME + " is the latest release.");
                } else {
                    if (!tag.equals(STATE.tag)) {
                        // A new version invalidates a download of another one.
                        STATE.ready = false;
                    }
                    // tag is written last. A reader that sees the new tag therefore also sees the
                    // url, digest and size written before it.
                    STATE.url = url;
                    STATE.digest = digest;
                    STATE.size = size;
                    STATE.tag = tag;
                    // substring(1) drops the tag's first character. Integer division rounds the
                    // size down: 45,600,000 bytes shows as "45 MB".
                    status(app, "Version " + tag.substring(1)
                            + " is available (" + size / 1_000_000
                            + " MB). Your game files, saves and settings are kept.");
                }
            } catch (NotFound e) {
                status(app, "No release is published yet. You have " + BuildConfig.VERSION_NAME + ".");
            } catch (Exception e) {
                // The game still plays on a broken network: ask again in a quarter of an hour.
                prefs(app).edit()
                        .putLong("last_check", System.currentTimeMillis() - CHECK_INTERVAL + 900_000)
                        .apply();
                status(app, "Could not check for updates (" + e.getMessage()
                        + "). The game still plays.");
            } finally {
                // Runs on every outcome, so busy never stays set and the UI always refreshes.
                STATE.busy = false;
                activity.runOnUiThread(refreshUi);
            }
        }, "update-check").start();
    }

    /** Downloads into the cache on a worker thread, then starts the system installer. */
    static void download(Activity activity, Runnable refreshUi) {
        // The fields are copied before the busy test so the worker uses one consistent set even if
        // a later check rewrites STATE.
        String tag = STATE.tag;
        String url = STATE.url;
        String digest = STATE.digest;
        long size = STATE.size;
        if (!network || STATE.busy || tag == null) {
            return;
        }
        // An already verified file is installed again instead of being downloaded a second time.
        if (STATE.ready && UpdateProvider.apk(activity).isFile()) {
            install(activity);
            return;
        }
        Context app = activity.getApplicationContext();
        STATE.busy = true;
        // Set before the thread starts so the UI can show progress at once.
        STATE.percent = 0;
        status(app, "Downloading " + tag.substring(1) + "...");
        new Thread(() -> {
            // Becomes true only after verification and the rename. The finally block uses it to
            // decide whether to install.
            boolean done = false;
            File directory = new File(app.getCacheDir(), "update");
            File partial = new File(directory, "download.part");
            File target = UpdateProvider.apk(app);
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("no room for the download");
                }
                target.delete(); // whatever the provider can see is what gets installed
                // The hash is computed as the bytes stream in, so the file is never read twice.
                MessageDigest check = MessageDigest.getInstance("SHA-256");
                long total = 0;
                HttpURLConnection http = open(url);
                try (InputStream in = http.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        total += read;
                        // Bytes beyond the announced size are refused, so the cache never grows
                        // past what the release declares.
                        if (total > size) {
                            throw new IOException("the download is larger than the release says");
                        }
                        out.write(buffer, 0, read);
                        check.update(buffer, 0, read);
                        // 100 * total is computed in long arithmetic. Example: 30,000,000 of
                        // 60,000,000 bytes gives 50.
                        STATE.percent = (int) (100 * total / size);
                    }
                    // Flushes the file to disk before it is checked and renamed.
                    out.getFD().sync();
                } finally {
                    http.disconnect();
                }
                // Both the exact length and the SHA-256 must match. The digest is compared
                // case-insensitively, including its "sha256:" prefix.
                if (total != size || !digest.equalsIgnoreCase("sha256:" + hex(check.digest()))) {
                    throw new IOException("the download does not match the release's checksum");
                }
                // The partial file is checked before the rename, so the provider's file only ever
                // holds a package that passed.
                checkPackage(app, partial);
                if (!partial.renameTo(target)) {
                    throw new IOException("cannot keep the download");
                }
                STATE.ready = true;
                status(app, "Version " + tag.substring(1)
                        + " is downloaded and checked. Android asks you to install it;"
                        + " your game files, saves and settings are kept.");
                done = true;
            } catch (Exception e) {
                status(app, "Update not installed: " + e.getMessage()
                        + ". This version is unchanged.");
            } finally {
                // Runs on every outcome. After a successful rename the partial file no longer
                // exists, so this deletes nothing.
                partial.delete();
                STATE.percent = -1;
                STATE.busy = false;
                // Effectively final copy of done for the lambda.
                boolean finished = done;
                activity.runOnUiThread(() -> {
                    // The installer is not started for an activity that is finishing. The UI is
                    // refreshed either way.
                    if (finished && !activity.isFinishing()) {
                        install(activity);
                    }
                    refreshUi.run();
                });
            }
        }, "update-download").start();
    }

    /**
     * The installer rejects packages of another signer anyway; checking here gives the
     * reason before Android does.
     */
    private static void checkPackage(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        // Both flags are requested so signers can use whichever form this Android version fills
        // in.
        PackageInfo installed =
                pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo archive =
                pm.getPackageArchiveInfo(apk.getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo gives null when the file cannot be parsed as a package.
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            throw new IOException("the download is not this app");
        }
        // The version code must be strictly greater; an equal code is rejected.
        if (archive.getLongVersionCode() <= installed.getLongVersionCode()) {
            throw new IOException("the download is not newer than this version");
        }
        Signature[] mine = signers(installed);
        Signature[] theirs = signers(archive);
        if (theirs == null) {
            // The download already matched the release's checksum; Android's installer
            // verifies the package's signature before replacing anything.
            Log.w(TAG, "update: the download's signer could not be read here; "
                    + "Android's installer checks it");
        } else if (mine == null || mine.length != 1 || theirs.length != 1
                || !Arrays.equals(mine[0].toByteArray(), theirs[0].toByteArray())) {
            throw new IOException("the download is signed with another key than this app");
        }
    }

    private static Signature[] signers(PackageInfo info) {
        // Uses signingInfo when it is present, otherwise the older signatures array.
        return info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    /** Hands the APK to Android's installer; it asks before anything is replaced. */
    static void install(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // Without the install-unknown-apps permission, the user is sent to the settings screen and
        // the method returns. Pressing Install again calls install again.
        if (!pm.canRequestPackageInstalls()) {
            status(activity, "Allow Silent Hill 3 Quest VR to install updates in the screen"
                    + " Android opens, then press Install again.");
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException e) {
                // Without the per-app screen, the user is pointed to the headset's settings.
                status(activity, "Allow this app to install unknown apps in the headset's"
                        + " settings, then press Install again.");
            }
            return;
        }
        try {
            // The read grant lets the installer open the cached file through UpdateProvider's URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException e) {
            status(activity, "Android could not open its installer ("
                    + e.getMessage() + "). This version is unchanged.");
        }
    }

    /**
     * Marks a 404 so check can report "no release yet" instead of a failure.
     */
    private static final class NotFound extends IOException {
        NotFound() {
            super("not found");
        }
    }

    private static HttpURLConnection open(String address) throws IOException {
        // At most six requests: the first plus five redirects. Every address, including each
        // redirect target, must pass allowedUrl before a connection opens.
        for (int hop = 0; hop < 6; ++hop) {
            if (!UpdatePolicy.allowedUrl(address)) {
                throw new IOException("an address outside GitHub");
            }
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            http.setConnectTimeout(20_000);
            http.setReadTimeout(20_000);
            // Redirects are followed by hand so each hop passes the allowedUrl check above.
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("User-Agent", "JalteFenVR-updater/" + BuildConfig.VERSION_NAME);
            http.setRequestProperty("Accept", "application/vnd.github+json");
            int code = http.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if (location == null) {
                    throw new IOException("a redirect to nowhere");
                }
                // The checks above apply to where we end up, not where we started.
                address = new URL(new URL(address), location).toString();
                continue;
            }
            // Each error code disconnects before throwing, so no connection is left open.
            if (code == 404) {
                http.disconnect();
                throw new NotFound();
            }
            if (code != 200) {
                http.disconnect();
                throw new IOException("GitHub answered " + code);
            }
            return http;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Reads the whole body into memory, up to limit bytes.
     */
    private static byte[] fetch(String address, int limit) throws IOException {
        HttpURLConnection http = open(address);
        try (InputStream in = http.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                // The check runs before writing. With limit 1,048,576, a chunk that would bring
                // the total to 1,048,577 is rejected.
                if (out.size() + read > limit) {
                    throw new IOException("GitHub's answer is too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, so a 32-byte SHA-256 becomes 64 characters. b
     * & 0xFF stops sign extension: byte -1 gives "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return text.toString();
    }
}
