package fr.alrozo.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.alrozo.launcher.Stubs;
import fr.alrozo.launcher.model.AuthResult;
import fr.alrozo.launcher.model.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MicrosoftAuth contre le remplaçant de connexion (stubs/microsoft), atteint par les réglages de surefire. */
class MicrosoftAuthTest {

    static Process signIn;
    final Config config = new Config();
    final MicrosoftAuth auth = new MicrosoftAuth(config);

    @BeforeAll
    static void startSignIn() throws Exception {
        signIn = Stubs.start(443, "stubs/microsoft/Microsoft.java");
    }

    @AfterAll
    static void stopSignIn() {
        signIn.destroy();
    }

    /** Fait l'étape du navigateur : approuve le code affiché pour ce pseudo. */
    private static void approve(String message, String name) {
        Matcher code = Pattern.compile("Code : (\\S+)").matcher(message);
        Matcher url = Pattern.compile("(https://\\S+)").matcher(message);
        assertTrue(code.find() && url.find(), message);
        try (InputStream in = URI.create(url.group(1) + "?code=" + code.group(1) + "&name=" + name).toURL().openStream()) {
            in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void deviceCodeSignInThenRefreshGiveTheApprovedPlayer() throws Exception {
        config.azureClientId = "client-test";

        AuthResult player = auth.authenticate(msg -> approve(msg, "Steve"));
        assertEquals("Steve", player.playerName);
        assertTrue(player.playerUUID.matches("[0-9a-f]{32}"), player.playerUUID);
        assertFalse(player.offline);
        assertFalse(player.refreshToken.isBlank());

        AuthResult refreshed = auth.refresh(player.refreshToken);
        assertEquals("Steve", refreshed.playerName);
        assertEquals(player.playerUUID, refreshed.playerUUID);
    }

    @Test
    void refreshWithUnknownTokenReturnsNull() throws Exception {
        assertNull(auth.refresh("jamais-emis"));
    }

    @Test
    void blankClientIdFailsBeforeAnyRequest() {
        config.azureClientId = " ";
        IOException e = assertThrows(IOException.class, () -> auth.authenticate(msg -> {
            throw new AssertionError("aucun code ne doit être demandé");
        }));
        assertTrue(e.getMessage().startsWith("Client ID Microsoft non configuré"), e.getMessage());
    }
}
