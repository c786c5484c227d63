/*
 * Signs a user in to Minecraft with a Microsoft account using the OAuth2 device code flow, then
 * trades the Microsoft token through Xbox Live and XSTS for a Minecraft access token and player
 * profile. authenticate requests a device code, passes a message to the caller's callback, opens
 * the browser when it can and polls the token endpoint. refresh instead redeems a stored refresh
 * token. Both end in xboxMinecraftChain, which sends four requests in a fixed order over the
 * caller's HTTP client, and each request needs a value from the previous reply. The HTTP helpers
 * return raw response bodies, so failures come back as JSON fields that the callers check.
 */
package fr.alrozo.launcher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.alrozo.launcher.model.AuthResult;
import fr.alrozo.launcher.model.Config;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * Authentification Microsoft OAuth2 → Xbox Live → XSTS → Minecraft.
 *
 * Utilise le Device Code Flow :
 *  1. Affiche une URL + un code à l'utilisateur
 *  2. L'utilisateur ouvre l'URL dans son navigateur et saisit le code
 *  3. On poll le serveur Microsoft jusqu'à ce qu'il valide
 */
public class MicrosoftAuth {

    // OAuth2 Device Code Flow — endpoint "consumers" pour comptes personnels
    private static final String MS_TOKEN_URL  = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String MS_DEVICE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    // Xbox / Minecraft
    private static final String XBL_AUTH_URL  = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_AUTH_URL   = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MC_PROFILE_URL= "https://api.minecraftservices.com/minecraft/profile";

    /**
     * offline_access is the standard OAuth2 scope that makes the token endpoint also return a
     * refresh token. authenticate stores that token in the result, or an empty string if none
     * comes back, and refresh later redeems it.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";

    /**
     * Only azureClientId is read from the config, and it is read at each call rather than copied
     * here.
     */
    private final Config config;

    public MicrosoftAuth(Config config) {
        this.config = config;
    }

    /**
     * Lance le Device Code Flow.
     * @param onCodeReady Callback appelé avec le message à afficher à l'utilisateur.
     * @return AuthResult avec les données de session, ou lève une exception.
     */
    public AuthResult authenticate(Consumer<String> onCodeReady) throws Exception {
        // Fails before any HTTP client is opened and gives the user setup instructions instead of
        // a network round trip.
        if (config.azureClientId == null || config.azureClientId.isBlank()) {
            throw new IOException(
                "Client ID Microsoft non configuré.\n\n" +
                "1. Ouvre https://entra.microsoft.com\n" +
                "2. Inscriptions d'applications → Nouvelle inscription\n" +
                "3. Nom : The War Dead Launcher | Comptes : personnels uniquement\n" +
                "4. Authentification → Autoriser les flux de clients publics → Oui\n" +
                "5. Colle l'ID d'application dans Paramètres → Client ID Microsoft"
            );
        }

        // One client serves the device code request, every poll and the whole Xbox/Minecraft
        // chain. It is closed when the method returns or throws, including on timeout.
        try (CloseableHttpClient http = HttpClients.createDefault()) {

            // Étape 1 : Demander un device code
            String deviceCodeResp = post(http, MS_DEVICE_URL,
                "client_id=" + config.azureClientId + "&scope=" + SCOPE,
                ContentType.APPLICATION_FORM_URLENCODED);

            // device_code is only sent back while polling, and user_code and verification_uri are
            // what the user sees. If the reply lacks one of these fields, get returns null and the
            // following getAsString throws a NullPointerException.
            JsonObject dc = JsonParser.parseString(deviceCodeResp).getAsJsonObject();
            String deviceCode  = dc.get("device_code").getAsString();
            String userCode    = dc.get("user_code").getAsString();
            String verifyUrl   = dc.get("verification_uri").getAsString();
            // interval is the wait in seconds between polls that the server requests; 5 is used
            // when the reply omits it.
            int    interval    = dc.has("interval") ? dc.get("interval").getAsInt() : 5;

            // Ouvrir automatiquement le navigateur
            try {
                // Opening the browser is only a convenience: an unsupported desktop or a failed
                // browse is ignored, and the message below still carries the URL and the code.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI.create(verifyUrl));
                }
            } catch (Exception ignored) {}

            // Afficher le code à l'utilisateur
            String msg = "Code : " + userCode + "\n\n" +
                "Le navigateur s'est ouvert sur :\n" + verifyUrl + "\n\n" +
                "Saisissez le code ci-dessus puis connectez-vous avec votre compte Microsoft.";
            // Runs on the calling thread, before the polling loop blocks that thread for up to
            // fifteen minutes.
            onCodeReady.accept(msg);

            // Étape 2 : Polling jusqu'à autorisation
            String msAccessToken = null;
            String msRefreshToken = null;
            // The deadline is 15 × 60 × 1000 = 900000 ms from now, and the L suffix keeps the
            // multiplication in long arithmetic.
            long timeout = System.currentTimeMillis() + 15 * 60 * 1000L; // 15 min max

            while (System.currentTimeMillis() < timeout) {
                // Sleeping before each request keeps the interval even for the first poll; with
                // interval 5, polls go out at about 5 s, 10 s, 15 s and so on.
                Thread.sleep(interval * 1000L);

                String poll = post(http, MS_TOKEN_URL,
                    "grant_type=urn:ietf:params:oauth:grant-type:device_code" +
                    "&client_id=" + config.azureClientId +
                    "&device_code=" + deviceCode,
                    ContentType.APPLICATION_FORM_URLENCODED);

                JsonObject tokenResp = JsonParser.parseString(poll).getAsJsonObject();

                // Success ends the loop at once, and a missing refresh_token becomes an empty
                // string rather than null.
                if (tokenResp.has("access_token")) {
                    msAccessToken  = tokenResp.get("access_token").getAsString();
                    msRefreshToken = tokenResp.has("refresh_token") ? tokenResp.get("refresh_token").getAsString() : "";
                    break;
                }

                String error = tokenResp.has("error") ? tokenResp.get("error").getAsString() : "";
                // authorization_pending and slow_down are the only errors that keep polling.
                // Anything else aborts with the server's error code, including a reply with no
                // error field, where error is then empty.
                if (!error.equals("authorization_pending") && !error.equals("slow_down")) {
                    throw new IOException("Erreur auth Microsoft: " + error);
                }
                // slow_down : l'intervalle augmente de 5 s pour cette requête et les suivantes
                if (error.equals("slow_down")) interval += 5;
            }

            // msAccessToken is still null only when the deadline passed without a success reply.
            if (msAccessToken == null) throw new IOException("Timeout : aucune autorisation reçue.");

            return xboxMinecraftChain(http, msAccessToken, msRefreshToken);
        }
    }

    /**
     * Rafraîchit le token pour un utilisateur déjà connecté.
     */
    public AuthResult refresh(String refreshToken) throws Exception {
        // Needs no user interaction. It returns null instead of throwing when the token endpoint
        // gives no access_token, so callers must check for null, while network errors and failures
        // in the chain still throw.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            String resp = post(http, MS_TOKEN_URL,
                "grant_type=refresh_token" +
                "&client_id=" + config.azureClientId +
                "&refresh_token=" + refreshToken,
                ContentType.APPLICATION_FORM_URLENCODED);

            JsonObject tokenResp = JsonParser.parseString(resp).getAsJsonObject();
            if (!tokenResp.has("access_token")) return null;

            String newMs = tokenResp.get("access_token").getAsString();
            // When the reply carries no new refresh token, the old one is kept so the result never
            // loses it.
            String newRt = tokenResp.has("refresh_token") ? tokenResp.get("refresh_token").getAsString() : refreshToken;
            return xboxMinecraftChain(http, newMs, newRt);
        }
    }

    // ── Chaîne Xbox Live → XSTS → Minecraft ──────────────────

    private AuthResult xboxMinecraftChain(CloseableHttpClient http, String msToken, String msRefresh) throws IOException {
        // Xbox Live
        JsonObject xblBody = new JsonObject();
        // Step 1 exchanges the Microsoft token for an Xbox Live user token; the RPS ticket is the
        // Microsoft token prefixed with "d=".
        JsonObject xblProps = new JsonObject();
        xblProps.addProperty("AuthMethod", "RPS");
        xblProps.addProperty("SiteName", "user.auth.xboxlive.com");
        xblProps.addProperty("RpsTicket", "d=" + msToken);
        xblBody.add("Properties", xblProps);
        xblBody.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xblBody.addProperty("TokenType", "JWT");

        String xblResp = postJson(http, XBL_AUTH_URL, xblBody.toString());
        JsonObject xblJson = JsonParser.parseString(xblResp).getAsJsonObject();
        // Both values are needed later: the token feeds XSTS, and the user hash (uhs of the first
        // xui claim) goes into the Minecraft identity token.
        String xblToken = xblJson.get("Token").getAsString();
        String userHash = xblJson.get("DisplayClaims").getAsJsonObject()
                .get("xui").getAsJsonArray().get(0).getAsJsonObject().get("uhs").getAsString();

        // XSTS
        JsonObject xstsBody = new JsonObject();
        // Step 2 asks XSTS to authorise the Xbox token for the Minecraft services relying party.
        JsonObject xstsProps = new JsonObject();
        xstsProps.addProperty("SandboxId", "RETAIL");
        JsonArray xstsUserTokens = new JsonArray();
        xstsUserTokens.add(xblToken);
        xstsProps.add("UserTokens", xstsUserTokens);
        xstsBody.add("Properties", xstsProps);
        xstsBody.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        xstsBody.addProperty("TokenType", "JWT");

        String xstsResp = postJson(http, XSTS_AUTH_URL, xstsBody.toString());
        JsonObject xstsJson = JsonParser.parseString(xstsResp).getAsJsonObject();
        // XSTS reports account problems in an XErr field instead of a token, so that field is
        // checked before Token is read, to give the user a readable message.
        if (xstsJson.has("XErr")) {
            throw new IOException(xerrMessage(xstsJson.get("XErr").getAsLong()));
        }
        String xstsToken = xstsJson.get("Token").getAsString();

        // Minecraft
        JsonObject mcBody = new JsonObject();
        // Step 3: the identity token joins the user hash and the XSTS token in the form XBL3.0
        // x=<uhs>;<xsts>.
        mcBody.addProperty("identityToken", "XBL3.0 x=" + userHash + ";" + xstsToken);

        String mcResp = postJson(http, MC_AUTH_URL, mcBody.toString());
        JsonObject mcJson = JsonParser.parseString(mcResp).getAsJsonObject();
        String mcToken = mcJson.get("access_token").getAsString();

        // Profil joueur
        String profileResp = getWithBearer(http, MC_PROFILE_URL, mcToken);
        // Step 4: the profile request sends the Minecraft token as a bearer token, and a reply
        // with an error field becomes a hint that the game is not owned.
        JsonObject profile = JsonParser.parseString(profileResp).getAsJsonObject();
        if (profile.has("error")) throw new IOException("Compte Minecraft introuvable — avez-vous acheté le jeu ?");

        // refreshToken holds the Microsoft refresh token, because refresh starts again from the
        // Microsoft token endpoint. offline is false for every result built here.
        AuthResult result = new AuthResult();
        result.playerName   = profile.get("name").getAsString();
        result.playerUUID   = profile.get("id").getAsString();
        result.accessToken  = mcToken;
        result.refreshToken = msRefresh;
        result.offline      = false;
        return result;
    }

    // ── Helpers HTTP ──────────────────────────────────────────

    private String post(CloseableHttpClient http, String url, String body, ContentType ct) throws IOException {
        HttpPost req = new HttpPost(URI.create(url));
        req.setEntity(new StringEntity(body, ct));
        // The handler reads the body as UTF-8 whatever the HTTP status, so error replies come back
        // as JSON text for the caller to inspect.
        return http.execute(req, r -> EntityUtils.toString(r.getEntity(), "UTF-8"));
    }

    private String postJson(CloseableHttpClient http, String url, String json) throws IOException {
        HttpPost req = new HttpPost(URI.create(url));
        // Accept asks the Xbox and Minecraft endpoints for JSON, which every caller of this helper
        // parses.
        req.setHeader("Content-Type", "application/json");
        req.setHeader("Accept", "application/json");
        req.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return http.execute(req, r -> EntityUtils.toString(r.getEntity(), "UTF-8"));
    }

    private String getWithBearer(CloseableHttpClient http, String url, String token) throws IOException {
        HttpGet req = new HttpGet(URI.create(url));
        req.setHeader("Authorization", "Bearer " + token);
        return http.execute(req, r -> EntityUtils.toString(r.getEntity(), "UTF-8"));
    }

    private String xerrMessage(long xerr) {
        // The cast keeps the low 32 bits, so an XErr parsed as an unsigned value matches its
        // negative int case label. The default branch prints the original long value in hex.
        return switch ((int) xerr) {
            case -2146051050 -> "Votre compte ne peut pas jouer à Minecraft (compte enfant sans autorisation parentale).";
            case -2146051054 -> "Ce compte n'a pas de profil Xbox Live.";
            default -> "Erreur Xbox Live (XErr=" + Long.toHexString(xerr) + ").";
        };
    }
}
