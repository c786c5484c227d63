/*
 * Keeps the local mods folder in line with a remote mod list fetched through ApiService. sync
 * fetches the list once and deletes top-level .jar files that the list does not name. It then
 * downloads each entry whose file is missing or whose SHA-256 differs, and reports progress
 * through the callback. Deleting always runs before downloading. Names from the list go through
 * resolveInModsDir, so no entry can be written outside the folder.
 */
package fr.alrozo.launcher.service;

import fr.alrozo.launcher.model.Config;
import fr.alrozo.launcher.model.ModEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModManager {

    private final Config config;
    private final ApiService api;

    public ModManager(Config config, ApiService api) {
        this.config = config;
        this.api = api;
    }

    /**
     * Synchronise le dossier mods/ avec la liste distante.
     * @param onProgress callback (nomFichier, progression 0.0–1.0)
     * @return nombre de mods téléchargés/mis à jour
     */
    public int sync(BiConsumer<String, Double> onProgress) throws IOException {
        Path modsDir = getModsDir();
        // Created first so that Files.list below does not fail on a first run.
        Files.createDirectories(modsDir);

        // Collectors.toMap below throws IllegalStateException if two entries share a filename,
        // which aborts the sync before anything is deleted.
        List<ModEntry> remote = api.fetchModList().mods;

        // Construire la liste des fichiers attendus
        Map<String, ModEntry> expectedFiles = remote.stream()
            .collect(Collectors.toMap(m -> m.filename, m -> m));

        // Supprimer les mods qui ne sont plus dans la liste
        List<Path> existingMods;
        // Only .jar files can be deleted; other files and subfolders are left alone. The listing
        // stream is closed before any deletion.
        try (Stream<Path> stream = Files.list(modsDir)) {
            existingMods = stream
                .filter(p -> p.toString().endsWith(".jar"))
                .collect(Collectors.toList());
        }

        for (Path p : existingMods) {
            String name = p.getFileName().toString();
            if (!expectedFiles.containsKey(name)) {
                Files.delete(p);
            }
        }

        // Télécharger les mods manquants ou dont le SHA-256 a changé
        int downloaded = 0;
        for (int i = 0; i < remote.size(); i++) {
            ModEntry mod = remote.get(i);
            Path target = resolveInModsDir(modsDir, mod.filename);
            // Progress is the share of entries already passed; with 4 mods, the third (i = 2)
            // reports 0.5. Entries that need no download report nothing.
            double progress = (double) i / remote.size();

            if (needsDownload(target, mod.sha256)) {
                onProgress.accept(mod.filename, progress);
                // downloaded counts only the files fetched, so a folder that is already up to date
                // returns 0.
                api.downloadMod(mod, target);
                downloaded++;
            }
        }

        // Always sent last with 1.0, even when nothing was downloaded.
        onProgress.accept("Terminé", 1.0);
        return downloaded;
    }

    /** Renvoie la version de la liste distante, ou "?" en cas d'erreur. */
    public String getRemoteVersion() {
        try {
            // Fetches the list again rather than reusing the copy from sync; any failure, from the
            // network or from parsing, is reported as "?".
            return api.fetchModList().version;
        } catch (Exception e) {
            return "?";
        }
    }

    private boolean needsDownload(Path file, String expectedSha256) {
        if (!Files.exists(file)) return true;
        try {
            String actual = sha256(file);
            // sha256 returns lowercase hex, so the expected value must also be lowercase to match.
            return !actual.equals(expectedSha256);
        } catch (Exception e) {
            // An unreadable file or a missing hash algorithm counts as a mismatch, which forces a
            // new download instead of an error.
            return true;
        }
    }

    private String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, which gives 64 characters for the 32-byte
        // digest.
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Path getModsDir() {
        return Paths.get(config.minecraftDir, "mods");
    }

    private Path resolveInModsDir(Path modsDir, String filename) throws IOException {
        Path base = modsDir.toAbsolutePath().normalize();
        // Normalising removes .. segments, so "../x.jar" lands in the parent folder and fails
        // startsWith. An absolute name replaces the base and fails too, and an empty name or "."
        // equals the base and is rejected.
        Path target = base.resolve(filename).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Nom de fichier de mod invalide : " + filename);
        }
        return target;
    }
}
