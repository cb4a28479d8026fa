// Stand-in for the DSF hub, for trying and testing the onboarder where no hub can be had.
// Not the hub: HTTPS on 127.0.0.1:8443 with a self-signed certificate for 127.0.0.1, made at start by the JDK's keytool
// into the given PKCS12 keystore (password changeit), which the onboarder then takes as its trust store;
// serving only POST /dsf/api/v1/data-sources: with the right bearer token it stores the asset and answers it back.
// Run: java stubs/HubStub.java <token> <keystore file>

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HubStub {

    public static void main(String[] args) throws Exception {
        String token = args[0];
        char[] password = "changeit".toCharArray();
        File keystore = new File(args[1]);
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hub", "-keyalg", "RSA", "-dname", "CN=DSF hub stand-in", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Set<String> assetIds = new HashSet<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/dsf/api/v1/data-sources", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String parent = field(body, "parentAssetId");
            String answer = body;
            int status = 200;
            synchronized (assetIds) {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = "{\"errors\":[{\"status\":401,\"detail\":\"Invalid token\"}]}";
                } else if (!"POST".equals(exchange.getRequestMethod()) || field(body, "serverType") == null) {
                    status = 400;
                    answer = "{\"errors\":[{\"status\":400,\"detail\":\"No data source in the body\"}]}";
                } else if (parent != null && !assetIds.contains(parent)) {
                    status = 400;
                    answer = "{\"errors\":[{\"status\":400,\"detail\":\"Unknown parent asset " + parent + "\"}]}";
                } else {
                    // an account asset has its own id; a database asset is known by its ARN
                    assetIds.add(field(body, "id") != null ? field(body, "id") : field(body, "arn"));
                    System.out.println("Stored " + field(body, "serverType") + ": " + field(body, "asset_display_name"));
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("DSF hub stand-in on https://127.0.0.1:8443");
    }

    // the string value of the first "name": "..." in the JSON text, or null
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
