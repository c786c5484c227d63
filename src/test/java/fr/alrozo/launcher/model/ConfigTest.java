package fr.alrozo.launcher.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    // APPDATA pointe sous target/ (configuration de surefire)
    private static final Path FILE = Path.of(System.getenv("APPDATA"), "AlroZo", "config.json");

    @BeforeEach
    void removeConfig() throws IOException {
        Files.deleteIfExists(FILE);
    }

    @Test
    void freshLoadWritesDefaultsToConfigJson() throws IOException {
        Config.load();
        JsonObject saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals("http://localhost:3000", saved.get("backendUrl").getAsString());
        assertEquals("", saved.get("serverIp").getAsString());
        assertEquals(25565, saved.get("serverPort").getAsInt());
        assertTrue(saved.get("autoConnect").getAsBoolean());
        assertEquals(2048, saved.get("ramMin").getAsInt());
        assertEquals(4096, saved.get("ramMax").getAsInt());
    }

    @Test
    void savedChangeIsReadBackAndBlankBackendFallsBackToDefault() {
        Config config = Config.load();
        config.ramMax = 6144;
        config.azureClientId = "client";
        config.backendUrl = " ";
        config.save();

        Config next = Config.load();
        assertEquals(6144, next.ramMax);
        assertEquals("client", next.azureClientId);
        assertEquals("http://localhost:3000", next.backendUrl);
    }

    @Test
    void corruptFileGivesFreshDefaultConfig() throws IOException {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{ pas du json");

        assertEquals(4096, Config.load().ramMax);
        assertEquals(4096, JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().get("ramMax").getAsInt());
    }
}
