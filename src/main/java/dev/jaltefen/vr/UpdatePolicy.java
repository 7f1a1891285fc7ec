package dev.jaltefen.vr;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** What an update must look like: its tag, its asset's name, its checksum and where it comes from. */
final class UpdatePolicy {
    /** GitHub's API, its release pages, and the hosts its release downloads redirect to. */
    private static final List<String> HOSTS = Arrays.asList("github.com", "api.github.com",
            "objects.githubusercontent.com", "release-assets.githubusercontent.com");

    private UpdatePolicy() {}

    /** The APK that a release tag "vX.Y.Z" carries, or null for any other tag. */
    static String asset(String tag) {
        if (tag == null || !tag.matches("v\\d+\\.\\d+\\.\\d+")) return null;
        return "JalteFenVR-" + tag.substring(1) + ".apk";
    }

    /** "sha256:" and 64 hex digits. */
    static boolean digest(String digest) {
        return digest != null && digest.matches("sha256:[0-9a-fA-F]{64}");
    }

    /** Only https addresses on GitHub's hosts. */
    static boolean allowedUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the tag's dotted numbers, after a leading "v", come after the current version's. */
    static boolean newer(String tag, String current) {
        long[] a = numbers(tag), b = numbers(current);
        if (a == null || b == null) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long[] numbers(String version) {
        if (version == null) return null;
        String text = version.startsWith("v") ? version.substring(1) : version;
        if (!text.matches("\\d+(\\.\\d+)*")) return null;
        return Arrays.stream(text.split("\\.")).mapToLong(Long::parseLong).toArray();
    }
}
