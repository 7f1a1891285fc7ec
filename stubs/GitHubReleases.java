/*
 * A stand-in for GitHub's releases API, which can't be reached here: a single-file program, run
 * as `java stubs/GitHubReleases.java DIR [TAG APK]`. It serves HTTPS on this machine's loopback
 * address, port 443, with a key pair for github.com and api.github.com that it makes with keytool
 * when it starts and DIR has none (DIR/stand-in.p12; its certificate in DIR/truststore.p12,
 * password "changeit"). The app's JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=DIR/truststore.p12.
 *
 * GET /repos/example-owner/example-repo/releases/latest answers the release TAG with one asset,
 * the file APK: its name, its size and its "sha256:" digest, read at each request, and a
 * browser_download_url on github.com that it then serves. Without TAG and APK it answers 404.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GitHubReleases {
    static final String REPO = "example-owner/example-repo";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File keys = new File(dir, "stand-in.p12");
        if (!keys.isFile()) {
            dir.mkdirs();
            String cert = new File(dir, "stand-in.crt").getPath();
            keytool("-genkeypair", "-keystore", keys.getPath(), "-alias", "github", "-keyalg", "RSA",
                    "-dname", "CN=github.com", "-ext", "SAN=dns:github.com,dns:api.github.com", "-validity", "3650");
            keytool("-exportcert", "-rfc", "-keystore", keys.getPath(), "-alias", "github", "-file", cert);
            keytool("-importcert", "-noprompt", "-keystore", new File(dir, "truststore.p12").getPath(),
                    "-alias", "github", "-file", cert);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        String tag = args.length > 2 ? args[1] : null;
        File apk = args.length > 2 ? new File(args[2]) : null;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String download = tag == null ? null : "/" + REPO + "/releases/download/" + tag + "/" + apk.getName();
            byte[] body;
            int code = 200;
            if (tag != null && path.equals("/repos/" + REPO + "/releases/latest")) {
                byte[] bytes = Files.readAllBytes(apk.toPath());
                body = ("{\"tag_name\": \"" + tag + "\", \"draft\": false, \"prerelease\": false, \"assets\": [{"
                        + "\"name\": \"" + apk.getName() + "\", \"size\": " + bytes.length + ", \"digest\": \"sha256:"
                        + sha256(bytes) + "\", \"browser_download_url\": \"https://github.com" + download + "\"}]}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(download)) {
                body = Files.readAllBytes(apk.toPath());
            } else {
                code = 404;
                body = "{\"message\": \"Not Found\"}".getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ready: " + (tag == null ? "no release" : tag + ", " + apk));
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = new String(PASSWORD);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException never) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(never);
        }
    }
}
