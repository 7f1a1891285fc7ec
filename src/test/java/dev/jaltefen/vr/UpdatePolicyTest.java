/*
 * Plain JUnit tests, without Robolectric, for UpdatePolicy's static checks: the asset name built
 * from a release tag, the digest format, the HTTPS host allowlist and the version comparison.
 */
package dev.jaltefen.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    @Test
    public void namesTheApkOnlyForVersionTags() {
        assertEquals("JalteFenVR-0.1.19.apk", UpdatePolicy.asset("v0.1.19"));
        // A tag without the leading "v" gives no asset name, and nor does a suffix after the
        // numbers.
        assertNull(UpdatePolicy.asset("0.1.19"));
        assertNull(UpdatePolicy.asset("v0.1.19-beta"));
    }

    @Test
    public void takesOnlyASha256Digest() {
        // 64 hex digits, in mixed case, which is the length of a SHA-256 digest written as hex.
        String hex = "0123456789abcdefABCDEF0123456789abcdef0123456789abcdef0123456789";
        assertTrue(UpdatePolicy.digest("sha256:" + hex));
        assertFalse(UpdatePolicy.digest("sha1:" + hex));
        // Dropping one digit leaves 63, which must be refused; the next line keeps the length but
        // puts a non-hex letter in.
        assertFalse(UpdatePolicy.digest("sha256:" + hex.substring(1)));
        assertFalse(UpdatePolicy.digest("sha256:" + hex.replace('0', 'g')));
    }

    @Test
    public void allowsOnlyHttpsOnGitHub() {
        assertTrue(UpdatePolicy.allowedUrl("https://api.github.com/repos/o/r/releases/latest"));
        assertTrue(UpdatePolicy.allowedUrl("https://github.com/o/r/releases/download/v1.0.0/a.apk"));
        assertTrue(UpdatePolicy.allowedUrl("https://objects.githubusercontent.com/x"));
        assertFalse(UpdatePolicy.allowedUrl("http://github.com/o/r"));
        // A host that only starts with github.com must be refused, so the check goes by the whole
        // host.
        assertFalse(UpdatePolicy.allowedUrl("https://github.com.example.org/o/r"));
        // github.com appearing in the query string must not count.
        assertFalse(UpdatePolicy.allowedUrl("https://evil.example/?https://github.com/"));
        assertFalse(UpdatePolicy.allowedUrl("not a url"));
    }

    @Test
    public void comparesVersionsNumberByNumber() {
        // Compared as numbers, 10 beats 9, though as strings "10" would sort before "9".
        assertTrue(UpdatePolicy.newer("v0.1.10", "0.1.9"));
        assertFalse(UpdatePolicy.newer("v0.1.18", "0.1.18"));
        // A tag that is not a version is never taken as newer.
        assertFalse(UpdatePolicy.newer("latest", "0.1.18"));
    }
}
