/*
 * Stand-in for the attachment upload dropbox, for local runs and tests only (the real service
 * cannot be had here). It speaks the one call the upload programs make: an HTTPS POST of a file
 * body to /upload, named by the X-FILENAME header, with Basic auth of the user "cops".
 *
 * Run: java stubs/dropbox/DropboxStub.java <port> <password> <folder> [<refused host>]
 *
 * At start it makes, with keytool, <folder>/keystore.p12 (its own key, for the .example upload
 * host names) and <folder>/truststore.p12 (that certificate alone, for the clients'
 * -Djavax.net.ssl.trustStore; password "changeit"). Uploads are stored in <folder>/drop. A request
 * whose Host header names the refused host is answered 503. It prints "ready" once it listens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStub {

    private static final String STORE_PASS = "changeit";
    /** The certificate's names: the upload host names of the programs, and this machine. */
    private static final String SAN = "SAN=ip:127.0.0.1,dns:upload1.example,dns:upload2.example,dns:preprod.example,"
            + "dns:preprod1.example,dns:preprod2.example,dns:upload.attachments.example,dns:localhost";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString(("cops:" + args[1]).getBytes(StandardCharsets.UTF_8));
        Path folder = Paths.get(args[2]).toAbsolutePath();
        String refusedHost = args.length > 3 ? args[3] : null;
        Path drop = Files.createDirectories(folder.resolve("drop"));

        Path keyStore = makeStores(folder);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/upload", exchange -> {
            try (exchange) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String fileName = exchange.getRequestHeaders().getFirst("X-FILENAME");
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "POST only");
                } else if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Restricted Upload\"");
                    answer(exchange, 401, "Unauthorized");
                } else if (refusedHost != null && host != null && host.split(":")[0].equalsIgnoreCase(refusedHost)) {
                    answer(exchange, 503, "Refusing uploads for " + refusedHost);
                } else if (fileName == null || fileName.isBlank()) {
                    answer(exchange, 400, "X-FILENAME missing");
                } else {
                    Path target = drop.resolve(Paths.get(fileName).getFileName().toString());
                    Files.copy(exchange.getRequestBody(), target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("stored " + target.getFileName() + " from " + host);
                    answer(exchange, 200, "OK");
                }
            }
        });
        server.start();
        System.out.println("ready");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Makes a fresh key pair and certificate, and a trust store holding that certificate. */
    private static Path makeStores(Path folder) throws IOException, InterruptedException {
        Path keyStore = folder.resolve("keystore.p12");
        Path trustStore = folder.resolve("truststore.p12");
        Path cert = folder.resolve("dropbox.crt");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        keytool("-genkeypair", "-alias", "dropbox", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=upload1.example", "-ext", SAN,
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASS);
        keytool("-exportcert", "-alias", "dropbox", "-rfc", "-file", cert.toString(),
                "-keystore", keyStore.toString(), "-storepass", STORE_PASS);
        keytool("-importcert", "-noprompt", "-alias", "dropbox", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASS);
        return keyStore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }

    private static SSLContext sslContext(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
