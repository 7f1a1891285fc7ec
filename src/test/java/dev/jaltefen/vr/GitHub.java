package dev.jaltefen.vr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the stand-in for GitHub's releases API, stubs/GitHubReleases.java, beside the app. */
final class GitHub implements AutoCloseable {
    /** The next version, that the build packs. */
    static final File UPDATE = new File("target/JalteFenVR-0.1.19.apk");
    private final Process process;

    /** Serves the release of a tag and an APK, or with neither no release. */
    GitHub(String... release) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/GitHubReleases.java", "target/github"));
        command.addAll(Arrays.asList(release));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) if (line.startsWith("ready")) return;
        throw new IOException("the GitHub stand-in did not start");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
