/*
 * Locates the game folder, settles a game unpacked one or two folders too deep into it, and checks
 * its contents against the manifest asset game_files.txt. check first calls settle so the folder
 * has its final shape, then reads the manifest line by line. Reference lines go to
 * ExeCheck.Reference, "exe" lines collect accepted SHA-1 hashes with a label, and "file" lines are
 * looked up case-insensitively through find and compared by length. sh3.exe is then matched by
 * hash and, failing that, its bytes are compared with the reference by ExeCheck. The resulting
 * Check gathers counts and lists and turns them into a readable summary.
 */
package dev.jaltefen.vr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game folder's shape and contents: where the files are expected to be, which sh3.exe is
 * accepted, and settling a folder that was handed over with extra parent folders around it.
 */
final class GameFiles {
    /**
     * Shown by Check.summary when sh3.exe is found but not accepted.
     */
    static final String WHICH_GAME = "Silent Hill 3 for the PC, the 2003 release: North "
            + "American, European or Asian, CD or DVD. Its sh3.exe must be the game's 2003-09-03 "
            + "build (every PC release should have it: the same game in every language): as "
            + "installed from the disc, copy protection and all, or a no-CD/no-DVD sh3.exe, or "
            + "one changed by a fix such as the SH3 PC Fix. The port runs its own copy of the "
            + "game's code and only checks the exe's data.";

    private GameFiles() {}

    /** Where the game's files are expected to be (public: reachable over USB). */
    static File folder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the usual
        // app-specific path is spelled out by hand instead.
        File external = context.getExternalFilesDir(null);
        if (external == null) external = new File("/sdcard/Android/data/" + context.getPackageName() + "/files");
        return new File(external, "game");
    }

    /** Where the saves live (inside the game folder, as a normal install does). */
    static File saves(Context context) {
        return new File(folder(context), "savedata");
    }

    /**
     * When sh3.exe is not directly in the folder, a game found up to two levels below it is
     * moved up into the folder, and the chain of parents emptied on the way is removed.
     */
    static String settle(File folder) {
        // Already in place: nothing is moved and the empty string means there is nothing to
        // report.
        if (find(folder, "sh3.exe") != null) return "";
        // Depth 2 tests the folder's children and grandchildren, so a game at folder/a or
        // folder/a/b is found, but one at folder/a/b/c is not.
        File root = nestedGame(folder, 2);
        if (root == null) return "";
        // moveInto never overwrites, so any name already in the folder keeps its file, and the
        // game's copy of it stays behind in root.
        int moved = moveInto(root, folder);
        File at = root;
        File[] left = at.listFiles();
        // Walks up from root, deleting each directory left empty. For folder/a/b, b goes if empty,
        // then a if that emptied it. The walk stops at the first non-empty or undeletable
        // directory and never deletes folder itself.
        while (left != null && left.length == 0 && !at.equals(folder) && at.delete()) {
            at = at.getParentFile();
            left = at.listFiles();
        }
        // The root's path relative to folder, such as a/b, for the message; root may already be
        // deleted, which relativize does not need.
        String inside = folder.toURI().relativize(root.toURI()).getPath();
        // Nothing is reported when no rename succeeded.
        return moved > 0 ? "The game was in the folder \"" + inside + "\" inside the game folder: "
                + "moved up (" + moved + " files and folders)." : "";
    }

    /** A sub-folder holding sh3.exe with its data/ folder, within a few levels of the folder. */
    private static File nestedGame(File folder, int depth) {
        // A null listing (not a directory, unreadable) or a used-up depth ends this branch.
        File[] sub = folder.listFiles();
        if (sub == null || depth == 0) return null;
        // Every direct child is tested before any is searched deeper, so a game at this level wins
        // over one nested inside an earlier sibling.
        for (File entry : sub) {
            if (entry.isDirectory() && find(entry, "sh3.exe") != null && find(entry, "data") != null) {
                return entry;
            }
        }
        // data and savedata hold game contents, not a wrapped install, so they are not searched.
        for (File entry : sub) {
            if (!entry.isDirectory() || entry.getName().equalsIgnoreCase("data")
                    || entry.getName().equalsIgnoreCase("savedata")) continue;
            File found = nestedGame(entry, depth - 1);
            if (found != null) return found;
        }
        return null;
    }

    /** Moves everything inside one folder into another, without overwriting anything there. */
    private static int moveInto(File from, File to) {
        // Counts each entry moved by rename; a merged directory adds what moved inside it, not
        // itself.
        int moved = 0;
        File[] pieces = from.listFiles();
        if (pieces == null) return 0;
        for (File piece : pieces) {
            File target = new File(to, piece.getName());
            // find matches ignoring case, so a DATA folder is merged into an existing data folder
            // rather than landing beside it.
            File clash = find(to, piece.getName());
            if (clash == null) {
                // A failed rename, for example across filesystems, leaves the piece where it is
                // and uncounted.
                if (piece.renameTo(target)) moved++;
            } else if (piece.isDirectory() && clash.isDirectory()) {
                moved += moveInto(piece, clash);
                String[] left = piece.list();
                // Removing the emptied source directory lets settle's upward walk remove the chain
                // above it.
                if (left != null && left.length == 0) piece.delete();
            }
        }
        return moved;
    }

    /**
     * Throws if the manifest asset or sh3.exe cannot be read. files counts every manifest file
     * entry; each one lands in exactly one of present, missing or wrongSize.
     */
    static Check check(Context context) throws IOException {
        File folder = folder(context);
        Check result = new Check();
        result.settled = settle(folder);
        List<String[]> exes = new ArrayList<>();
        ExeCheck.Reference reference = new ExeCheck.Reference();
        try (InputStream in = context.getAssets().open("game_files.txt");
             BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                // Reference takes its own lines first, split on all whitespace; a line it takes is
                // not read again as an exe or file entry.
                if (reference.add(line.trim().split("\\s+"))) continue;
                // The limit of 3 keeps the third field whole, so an exe's label can contain
                // spaces.
                String[] parts = line.trim().split("\\s+", 3);
                // Lines with fewer than three fields and lines starting with # are skipped; so are
                // unknown keywords, which match neither branch.
                if (parts.length < 3 || parts[0].startsWith("#")) continue;
                if (parts[0].equals("exe")) {
                    exes.add(new String[]{parts[1], parts[2]});
                } else if (parts[0].equals("file")) {
                    result.files++;
                    File file = find(folder, parts[1]);
                    // A malformed size makes parseLong throw, ending check with a
                    // NumberFormatException.
                    long expect = Long.parseLong(parts[2].trim());
                    if (file == null) result.missing.add(parts[1]);
                    // a different length: a different edition's text files, or a mod: the game
                    // runs without it, it is reported but does not stop the play
                    else if (file.length() != expect) result.wrongSize.add(parts[1]);
                    else result.present++;
                }
            }
        }
        // sh3.exe is judged apart from the file entries: by hash or by its data, never by length.
        File exe = find(folder, "sh3.exe");
        result.exeFound = exe != null;
        if (exe != null) {
            result.exeSha1 = sha1(exe);
            // Every accepted entry is scanned, so when a hash appears twice the last entry's label
            // wins.
            for (String[] accepted : exes) {
                if (accepted[0].equalsIgnoreCase(result.exeSha1)) {
                    result.exeAccepted = true;
                    result.exeName = accepted[1];
                }
            }
            // a patched sh3.exe (copy protection removed from the disc, a fix) differs by a few
            // pages of code only: its code is not copied or run (the port runs its own copy of
            // the game's code) and its data pages are the build's
            if (!result.exeAccepted && reference.usable() && exe.length() > 0
                    && exe.length() <= 64 * 1024 * 1024) {
                // The whole exe is read into memory, hence the 64 MiB cap; a larger or empty exe
                // skips the comparison and stays unaccepted.
                byte[] bytes = new byte[(int) exe.length()];
                try (InputStream in = new FileInputStream(exe)) {
                    int offset = 0;
                    // read may return fewer bytes than asked, so the loop repeats until the array
                    // is full; an early end of stream leaves the rest zero.
                    while (offset < bytes.length) {
                        int got = in.read(bytes, offset, bytes.length - offset);
                        if (got <= 0) break;
                        offset += got;
                    }
                }
                // exeData is set only on this path. Check.summary uses it to tell an exe accepted
                // by its data from one accepted by hash.
                result.exeData = ExeCheck.compare(bytes, reference);
                // When ExeCheck finds a different build, exeAccepted stays false and exeData's why
                // explains it in the summary.
                if (result.exeData.sameBuild()) {
                    result.exeAccepted = true;
                    result.exeName = "the 2003-09-03 build (its code changed: a disc's copy "
                            + "protection, a no-CD/no-DVD patch or a fix)";
                }
            }
        }
        return result;
    }

    /** Where a manifest path is, whatever case the unzipping gave the folders. */
    static File find(File folder, String path) {
        // Each segment is tried as written first, then matched ignoring case among the children,
        // so Data/Bgm resolves against data/BGM. When several children match ignoring case, the
        // last one listed wins.
        File at = folder;
        for (String part : path.split("/")) {
            File direct = new File(at, part);
            // A file as a middle segment passes here, but the next segment then finds a null
            // listing and returns null.
            if (direct.exists()) { at = direct; continue; }
            File[] sub = at.listFiles();
            File match = null;
            if (sub != null) {
                for (File f : sub) if (f.getName().equalsIgnoreCase(part)) match = f;
            }
            if (match == null) return null;
            at = match;
        }
        return at;
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 40 lowercase hex characters,
     * compared ignoring case against manifest hashes.
     */
    static String sha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            for (int got; (got = in.read(buffer)) > 0; ) digest.update(buffer, 0, got);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException never) {
            throw new IOException(never);
        }
    }

    /**
     * Filled in by check, then read through ready and summary.
     */
    static final class Check {
        int files;
        int present;
        boolean exeFound;
        boolean exeAccepted;
        String exeName = "";
        String exeSha1 = "";
        /**
         * Null unless the exe missed every accepted hash and was compared with the reference.
         */
        ExeCheck.Result exeData;
        String settled = "";
        final List<String> missing = new ArrayList<>();
        final List<String> wrongSize = new ArrayList<>();

        /**
         * Wrong-size files do not block play; only a missing file or an unaccepted exe does.
         */
        boolean ready() {
            return exeAccepted && missing.isEmpty();
        }

        /**
         * When ready, gives one success line with notes on a patched exe and on size mismatches;
         * otherwise gives one line per problem, trimmed at the end.
         */
        String summary() {
            StringBuilder out = new StringBuilder();
            if (!settled.isEmpty()) out.append(settled).append('\n');
            if (ready()) {
                out.append("All ").append(files).append(" files are there and sh3.exe is ")
                        .append(exeName).append('.');
                // A non-null exeData here means the exe was accepted by its data, since a hash
                // match skips the comparison.
                if (exeData != null) out.append(" Its code differs from the unprotected exe's," +
                        " which does not matter: the port runs its own copy of the game's code," +
                        " and the exe's data is the build's");
                if (exeData != null && exeData.pagesChanged > 0)
                    out.append(" (").append(exeData.pagesChanged).append(" of ").append(exeData.pagesChecked)
                            .append(" pages changed by a patch: it should still play)");
                // Closes the sentence about the exe's code, after the optional page count.
                if (exeData != null) out.append('.');
                if (!wrongSize.isEmpty())
                    out.append('\n').append(wrongSize.size()).append(" data files are not the size"
                            + " of the North American release's (another edition's languages, or"
                            + " a mod): fine to play. If the game stops while loading, copy them"
                            + " again: ").append(list(wrongSize));
                return out.toString();
            }
            // The exe problem comes first; when exeData exists, its size, build and reason are
            // included with the hash.
            if (!exeFound) out.append("sh3.exe is not there.\n");
            else if (!exeAccepted) out.append("sh3.exe is not the game's 2003-09-03 build, the"
                    + " one this port runs")
                    .append(exeData != null ? " (" + exeData.size + " bytes, built " + exeData.built()
                            + "): " + exeData.why : "")
                    .append(". SHA-1 ").append(exeSha1).append(".\nWhat works: ").append(WHICH_GAME)
                    .append('\n');
            if (!missing.isEmpty())
                out.append(missing.size()).append(" of ").append(files).append(" files missing: ")
                        .append(list(missing)).append('\n');
            if (!wrongSize.isEmpty())
                out.append(wrongSize.size()).append(" data files are not the size of the North"
                        + " American release's (another edition's languages, or a mod; they do not"
                        + " stop the game): ").append(list(wrongSize)).append('\n');
            // trim drops the final newline.
            return out.toString().trim();
        }

        /**
         * Shows at most eight names: eleven names give the first eight, then "and 3 more".
         */
        private static String list(List<String> names) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < names.size() && i < 8; i++)
                out.append(i > 0 ? ", " : "").append(names.get(i));
            if (names.size() > 8) out.append(" and ").append(names.size() - 8).append(" more");
            return out.toString();
        }
    }
}
