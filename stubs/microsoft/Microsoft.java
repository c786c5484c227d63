// Remplaçant des services de connexion Microsoft, Xbox Live, XSTS et du profil du jeu (injoignables ici).
// HTTPS sur le port 443 de l'adresse de bouclage ; le launcher y est mené par -Djdk.net.hosts.file=stubs/microsoft/hosts
// et approuve son certificat (fait par keytool s'il manque) par -Djavax.net.ssl.trustStore=stubs/microsoft/keystore.p12
// (mot de passe changeit). Chaque jeton rendu n'est accepté que par l'étape suivante de la chaîne.
// Lancement depuis la racine du projet : java stubs/microsoft/Microsoft.java
// Approuver un code (l'étape faite dans le navigateur) : curl -k "https://localhost/devicelogin?code=CODE&name=PSEUDO"
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves a chain of token exchanges over HTTPS on loopback port 443, and the handler picks each
 * step by request path. Each step looks up its incoming token in issued under the previous step's
 * prefix (rt:, ms:, xbl:, id:, mc:). It then records a fresh token under its own prefix with the
 * same name, so the calls must come in order. A redeemed device_code is dropped, but issued
 * entries are never removed.
 */
public class Microsoft {

    static final Path KEYSTORE = Path.of("stubs/microsoft/keystore.p12");
    static final String PASSWORD = "changeit";
    static final String HOSTS = "dns:login.microsoftonline.com,dns:user.auth.xboxlive.com,"
        + "dns:xsts.auth.xboxlive.com,dns:api.minecraftservices.com";

    // Les requêtes sont traitées une à une (pas d'exécuteur), des HashMap suffisent.
    static final Map<String, String> issued = new HashMap<>();      // "étape:jeton" → pseudo
    static final Map<String, String> deviceCodes = new HashMap<>(); // device_code → user_code
    static final Map<String, String> approved = new HashMap<>();    // user_code → pseudo
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=login.microsoftonline.com", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool a échoué");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Microsoft::handle);
        server.start();
        System.out.println("Remplaçant de connexion Microsoft sur https://localhost:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String answer = switch (ex.getRequestURI().getPath()) {
            case "/consumers/oauth2/v2.0/devicecode" -> deviceCode();
            case "/consumers/oauth2/v2.0/token" -> token(form(body));
            case "/devicelogin" -> approve(form(ex.getRequestURI().getRawQuery()));
            case "/user/authenticate" -> xbox(field(body, "RpsTicket"));
            case "/xsts/authorize" -> xsts(field(body, "UserTokens"));
            case "/authentication/login_with_xbox" -> minecraft(field(body, "identityToken"));
            case "/minecraft/profile" -> profile(ex.getRequestHeaders().getFirst("Authorization"));
            default -> null;
        };
        byte[] bytes = (answer != null ? answer : "{\"error\":\"NOT_FOUND\"}").getBytes(UTF_8);
        // Errors such as authorization_pending still go out with status 200 here, whereas an OAuth
        // 2.0 token endpoint answers errors with 400; only unknown paths get 404.
        ex.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String deviceCode() {
        String device = newToken();
        String user = Long.toString(RANDOM.nextLong(36L * 36 * 36 * 36 * 36 * 36 * 36 * 36), 36).toUpperCase();
        deviceCodes.put(device, user);
        return "{\"device_code\":\"" + device + "\",\"user_code\":\"" + user + "\","
            + "\"verification_uri\":\"https://login.microsoftonline.com/devicelogin\",\"expires_in\":900,\"interval\":1}";
    }

    static String token(Map<String, String> form) {
        String name;
        if ("refresh_token".equals(form.get("grant_type"))) {
            name = issued.get("rt:" + form.get("refresh_token"));
            if (name == null) return "{\"error\":\"invalid_grant\"}";
        } else {
            String user = deviceCodes.get(form.get("device_code"));
            // This error only means an unknown or already redeemed device code, because expires_in
            // is never enforced here, unlike the OAuth device flow, where codes lapse after that
            // time.
            if (user == null) return "{\"error\":\"expired_token\"}";
            name = approved.get(user);
            if (name == null) return "{\"error\":\"authorization_pending\"}";
            deviceCodes.remove(form.get("device_code"));
        }
        return "{\"token_type\":\"Bearer\",\"access_token\":\"" + issue("ms:", name)
            + "\",\"refresh_token\":\"" + issue("rt:", name) + "\"}";
    }

    static String approve(Map<String, String> query) {
        String code = query.get("code");
        String name = query.get("name");
        if (!deviceCodes.containsValue(code) || name == null || !name.matches("\\w{3,16}"))
            return "Code inconnu ou pseudo invalide (3 à 16 lettres, chiffres ou _).\n";
        approved.put(code, name);
        return "Code " + code + " approuvé pour " + name + ".\n";
    }

    static String xbox(String rpsTicket) {
        String name = rpsTicket != null && rpsTicket.startsWith("d=") ? issued.get("ms:" + rpsTicket.substring(2)) : null;
        if (name == null) return "{\"error\":\"invalid_ticket\"}";
        return "{\"Token\":\"" + issue("xbl:", name) + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"" + userHash(name) + "\"}]}}";
    }

    static String xsts(String xblToken) {
        String name = issued.get("xbl:" + xblToken);
        if (name == null) return "{\"error\":\"invalid_token\"}";
        // Le jeton XSTS n'est reconnu qu'avec le hash de l'utilisateur, dans l'identité "XBL3.0 x=<uhs>;<xsts>"
        return "{\"Token\":\"" + issue("id:XBL3.0 x=" + userHash(name) + ";", name) + "\"}";
    }

    static String minecraft(String identity) {
        String name = issued.get("id:" + identity);
        if (name == null) return "{\"error\":\"invalid_identity\"}";
        return "{\"token_type\":\"Bearer\",\"access_token\":\"" + issue("mc:", name) + "\"}";
    }

    static String profile(String authorization) {
        String name = authorization != null && authorization.startsWith("Bearer ")
            ? issued.get("mc:" + authorization.substring(7)) : null;
        if (name == null) return "{\"error\":\"NOT_FOUND\"}";
        String id = UUID.nameUUIDFromBytes(name.getBytes(UTF_8)).toString().replace("-", "");
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}";
    }

    static String issue(String step, String name) {
        String token = newToken();
        issued.put(step + token, name);
        return token;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String userHash(String name) {
        return Integer.toHexString(name.hashCode());
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return values;
    }
}
