// Stand-in for the portal's server (https://portal.avanak.ir), which can't be reached from here: an HTTPS server
// on this machine that answers GET requests under /Rest/ with the files of a folder that a run gives it, and a
// 404 with a body for what the folder lacks. Its certificate for portal.avanak.ir is self-signed, made by keytool
// at start into the keystore it is given when that file is missing. A hosts file that points the name at
// 127.0.0.1 (-Djdk.net.hosts.file) and the keystore as trust store (-Djavax.net.ssl.trustStore) let a client in.
// It runs in a JVM of its own, as a server beside the app; it prints one line once it listens.
// Run: java stubs/PortalServer.java <folder> <keystore> [port, 443 by default]
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final String PASSWORD = "changeit";

    private PortalServer() {}

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]), keystore = Paths.get(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        if (!Files.exists(keystore)) {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-validity", "30",
                "-dname", "CN=portal.avanak.ir", "-ext", "SAN=dns:portal.avanak.ir",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/Rest/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/Rest/".length());
            Path file = root.resolve(path).normalize();
            boolean found = "GET".equals(ex.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file)
                : ("{\"error\":\"not found: /Rest/" + path + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("listening on " + port);
    }
}
