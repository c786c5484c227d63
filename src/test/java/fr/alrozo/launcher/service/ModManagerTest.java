package fr.alrozo.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.alrozo.launcher.Stubs;
import fr.alrozo.launcher.model.Config;
import fr.alrozo.launcher.model.ModEntry;
import fr.alrozo.launcher.model.NewsItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ModManager et ApiService contre le remplaçant du backend (stubs/backend). */
class ModManagerTest {

    @TempDir
    static Path backendDir;
    static Process backend;
    static int port;

    @TempDir
    Path mcDir;
    Config config;
    ApiService api;

    @BeforeAll
    static void startBackend() throws Exception {
        Files.createDirectories(backendDir.resolve("mods"));
        Files.writeString(backendDir.resolve("version.txt"), "2.4.1\n");
        Files.writeString(backendDir.resolve("mods/changed.jar"), "nouveau contenu");
        Files.writeString(backendDir.resolve("mods/kept.jar"), "inchangé");
        Files.writeString(backendDir.resolve("mods/missing.jar"), "manquant");
        Files.writeString(backendDir.resolve("news.json"),
            "[{\"id\":\"1\",\"title\":\"Mise à jour\",\"author\":\"Alro\",\"date\":\"2026-12-01\",\"content\":\"Trois mods\"}]");
        port = Stubs.freePort();
        backend = Stubs.start(port, "stubs/backend/Backend.java", String.valueOf(port), backendDir.toString());
    }

    @AfterAll
    static void stopBackend() {
        backend.destroy();
    }

    @BeforeEach
    void pointAtBackend() {
        config = new Config();
        config.minecraftDir = mcDir.toString();
        config.backendUrl = "http://localhost:" + port;
        api = new ApiService(config);
    }

    @Test
    void syncMakesModsFolderEqualToRemoteList() throws IOException {
        Path mods = Files.createDirectories(mcDir.resolve("mods"));
        Files.writeString(mods.resolve("changed.jar"), "ancien contenu");
        Files.writeString(mods.resolve("unlisted.jar"), "retiré");
        Path kept = Files.writeString(mods.resolve("kept.jar"), "inchangé");
        Files.setLastModifiedTime(kept, FileTime.fromMillis(0));
        List<String> progress = new ArrayList<>();

        int downloaded = new ModManager(config, api).sync((file, p) -> progress.add(file + "=" + p));

        assertEquals(2, downloaded);
        assertFalse(Files.exists(mods.resolve("unlisted.jar")));
        assertEquals("nouveau contenu", Files.readString(mods.resolve("changed.jar")));
        assertEquals("manquant", Files.readString(mods.resolve("missing.jar")));
        assertEquals(0, Files.getLastModifiedTime(kept).toMillis());
        assertEquals("Terminé=1.0", progress.get(progress.size() - 1));
    }

    @Test
    void listedNameLeavingModsFolderIsRefused() {
        ApiService hostile = new ApiService(config) {
            @Override
            public ModListResponse fetchModList() {
                ModEntry mod = new ModEntry();
                mod.filename = "../evil.jar";
                mod.downloadUrl = "/mods/kept.jar";
                ModListResponse r = new ModListResponse();
                r.mods = List.of(mod);
                return r;
            }
        };
        assertThrows(IOException.class, () -> new ModManager(config, hostile).sync((f, p) -> {}));
        assertFalse(Files.exists(mcDir.resolve("evil.jar")));
    }

    @Test
    void errorStatusThrowsNamingUrlAndWritesNoJar() {
        ModEntry mod = new ModEntry();
        mod.downloadUrl = "/mods/absent.jar";
        Path target = mcDir.resolve("absent.jar");

        IOException e = assertThrows(IOException.class, () -> api.downloadMod(mod, target));
        assertTrue(e.getMessage().contains(config.backendUrl + "/mods/absent.jar"), e.getMessage());
        assertFalse(Files.exists(target));
    }

    @Test
    void remoteVersionComesFromBackendOrIsUnknown() throws IOException {
        ModManager manager = new ModManager(config, api);
        assertEquals("2.4.1", manager.getRemoteVersion());

        config.backendUrl = "http://localhost:" + Stubs.freePort();
        assertEquals("?", manager.getRemoteVersion());
    }

    @Test
    void fetchNewsReturnsNewsJsonItems() throws IOException {
        List<NewsItem> news = api.fetchNews();
        assertEquals(1, news.size());
        assertEquals("Mise à jour", news.get(0).title);
        assertEquals("Alro", news.get(0).author);
        assertEquals("Trois mods", news.get(0).content);
    }
}
