/*
 * Turns the installed version folders under the configured Minecraft directory into a running
 * client process. launch drives every step in order. It locates the Forge folder, reads its JSON
 * and the vanilla JSON it inherits from, and merges both library lists after OS rule filtering. It
 * then unpacks native jars, joins the classpath, and appends JVM arguments, the main class and
 * game arguments, with each template passed through substituteVars. The only shared state is the
 * Config given at construction; nothing is cached, so each launch re-reads the JSON files and
 * rebuilds the whole command.
 */
package fr.alrozo.launcher.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.alrozo.launcher.App;
import fr.alrozo.launcher.model.AuthResult;
import fr.alrozo.launcher.model.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lance Minecraft via Forge directement, en construisant la ligne de
 * commande à partir des JSON de version vanilla et Forge.
 */
public class GameLauncher {

    /**
     * Read at each launch rather than copied, so settings changed after construction still apply.
     */
    private final Config config;

    public GameLauncher(Config config) {
        this.config = config;
    }

    /**
     * Returns the started process without waiting on it. A missing versions folder, Forge folder
     * or version JSON throws before anything is started.
     */
    public Process launch(AuthResult auth) throws Exception {
        Path mcDir = Paths.get(config.minecraftDir);

        // ── 1. Lire les version JSONs ─────────────────────────────
        String forgeId   = findForgeVersion(mcDir);
        JsonObject forgeJson   = readVersionJson(mcDir, forgeId);
        // The Forge JSON names its parent in inheritsFrom; when that key is absent, the literal
        // 1.20.1 is used, which matches the only Forge line findForgeVersion accepts.
        String vanillaId       = forgeJson.has("inheritsFrom")
            ? forgeJson.get("inheritsFrom").getAsString()
            : "1.20.1";
        JsonObject  vanillaJson = readVersionJson(mcDir, vanillaId);

        // ── 2. Collecter et Extraire les natives (CRUCIAL pour OpenGL) ──
        List<Library> libraries = mergeLibraries(vanillaJson, forgeJson);
        // One folder per Forge version, bin/natives-<forgeId>; it is reused across launches
        // because extraction never overwrites existing files.
        Path nativesDir = mcDir.resolve("bin").resolve("natives-" + forgeId);
        // The same filtered list feeds both extraction and the classpath, so natives come only
        // from libraries whose rules allow this OS.
        extractNatives(mcDir, libraries, nativesDir);

        // ── 3. Construire le classpath ─────────────────────────────
        String classpath = buildClasspath(mcDir, libraries, vanillaId);

        // Taken from the vanilla JSON, not Forge's; it later replaces ${assets_index_name}. A
        // vanilla JSON without assets throws here.
        String assetIndex = vanillaJson.get("assets").getAsString();
        // Only the Forge JSON supplies the main class; a vanilla mainClass is never used.
        String mainClass  = forgeJson.get("mainClass").getAsString();

        // ── 4. Construire la commande Java ─────────────────────────
        List<String> cmd = new ArrayList<>();
        cmd.add(config.javaPath);
        // With the defaults, ramMin 2048 and ramMax 4096 give -Xms2048M and -Xmx4096M.
        cmd.add("-Xms" + config.ramMin + "M");
        cmd.add("-Xmx" + config.ramMax + "M");

        // JVM args from vanilla (lwjgl, classpath, natives, etc.)
        addJvmArgs(cmd, vanillaJson, mcDir, nativesDir, classpath, forgeId);
        // JVM args from forge (ignoreList, etc.)
        addJvmArgs(cmd, forgeJson,   mcDir, nativesDir, classpath, forgeId);

        // Ajouter la version vanilla au premier -DignoreList trouvé
        for (int i = 0; i < cmd.size(); i++) {
            // Example: -DignoreList=a,b becomes -DignoreList=a,b,1.20.1. The break leaves any
            // later -DignoreList unchanged, and when there is none, nothing is added.
            if (cmd.get(i).startsWith("-DignoreList=")) {
                cmd.set(i, cmd.get(i) + "," + vanillaId);
                break;
            }
        }

        // The main class splits JVM options from program arguments, so it must come after both
        // addJvmArgs calls and before both addGameArgs calls.
        cmd.add(mainClass);

        // ── 5. Game args (depuis vanilla + forge) ──────────────────
        addGameArgs(cmd, vanillaJson, auth, mcDir, forgeId, assetIndex);
        // Forge's game args follow vanilla's. An empty value here can remove a "--" flag that is
        // the last element of cmd, even one added by the vanilla pass.
        addGameArgs(cmd, forgeJson,   auth, mcDir, forgeId, assetIndex);

        // ── 6. Auto-connexion au serveur (Quick Play) ──────────────
        if (config.autoConnect && !config.serverIp.isEmpty()) {
            // Added after every JSON game arg; for example serverIp <ip> with port 25565 gives
            // <ip>:25565.
            cmd.add("--quickPlayMultiplayer");
            cmd.add(config.serverIp + ":" + config.serverPort);
        }

        // Écrire la commande complète pour debug (token masqué)
        List<String> logged = new ArrayList<>(cmd);
        // The bound i + 1 < size keeps the lookahead in range. Only the copy is masked; cmd still
        // carries the real token to the child.
        for (int i = 0; i + 1 < logged.size(); i++) {
            if (logged.get(i).equals("--accessToken")) logged.set(i + 1, "***");
        }
        // Overwritten on every launch and written before start, so it exists even when the process
        // fails to start.
        Path logFile = mcDir.resolve("the-war-dead-launch.log");
        // Joins the arguments with a backslash, newline and indent, so each argument sits on its
        // own line like a continued shell command.
        Files.writeString(logFile, String.join(" \\\n  ", logged));

        // ── 7. Lancer ──────────────────────────────────────────────
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Relative paths inside the child process resolve against the Minecraft folder.
        pb.directory(mcDir.toFile());
        // stderr is merged into stdout; the caller must drain getInputStream, or the child can
        // block once the pipe buffer fills.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    // ══════════════════════════════════════════════════════════════
    //  Détection Forge
    // ══════════════════════════════════════════════════════════════

    public String findForgeVersion(Path mcDir) throws IOException {
        Path versionsDir = mcDir.resolve("versions");

        // Checked before any Forge lookup, so a wrong minecraftDir gets its own message that
        // points to the settings.
        if (!Files.exists(versionsDir))
            throw new IOException("Dossier versions introuvable : " + versionsDir +
                "\nVérifiez le chemin .minecraft dans les Paramètres.");

        // Files.list holds an open directory handle, hence try-with-resources; only direct
        // subfolders are scanned.
        try (Stream<Path> stream = Files.list(versionsDir)) {
            // Accepts names starting with 1.20.1-forge or 1.20.1-Forge. When several exist, the
            // first in listing order wins, and Files.list does not define that order.
            return stream
                .filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                .filter(n -> n.startsWith("1.20.1-forge") || n.startsWith("1.20.1-Forge"))
                .findFirst()
                .orElseThrow(() -> new IOException(
                    "Forge 1.20.1 non installé.\n" +
                    "Téléchargez l'installeur sur https://files.minecraftforge.net et lancez-le."));
        }
    }

    public boolean isForgeInstalled() {
        // Any failure, including a missing versions folder, becomes false; this method never
        // throws.
        try { findForgeVersion(Paths.get(config.minecraftDir)); return true; }
        catch (Exception e) { return false; }
    }

    // ══════════════════════════════════════════════════════════════
    //  Lecture version JSON
    // ══════════════════════════════════════════════════════════════

    private JsonObject readVersionJson(Path mcDir, String versionId) throws IOException {
        // Layout is versions/<id>/<id>.json, for example versions/1.20.1/1.20.1.json.
        Path jsonPath = mcDir.resolve("versions").resolve(versionId)
                             .resolve(versionId + ".json");
        if (!Files.exists(jsonPath))
            throw new IOException("Version JSON introuvable : " + jsonPath);
        // Throws if the top-level value is not a JSON object.
        return JsonParser.parseString(Files.readString(jsonPath)).getAsJsonObject();
    }

    // ══════════════════════════════════════════════════════════════
    //  Libraries — fusion vanilla + forge
    // ══════════════════════════════════════════════════════════════

    private static class Library {
        String name;        // group:artifact:version[:classifier]
        /**
         * Relative to libraries/ with forward slashes; null when neither the JSON nor the maven
         * name yields one.
         */
        String path;        // chemin relatif libraries/
        String nativePath;  // chemin du jar de natives (si applicable)
        /**
         * Set only when the classifiers hold the key for this OS; native entries skip the
         * classpath and feed extractNatives instead.
         */
        boolean isNative = false;
    }

    /**
     * Vanilla entries come first, then Forge's, with no de-duplication; this order becomes the
     * classpath order, and a library listed in both is kept twice.
     */
    private List<Library> mergeLibraries(JsonObject vanillaJson, JsonObject forgeJson) {
        List<Library> libs = new ArrayList<>();
        parseLibraries(vanillaJson, libs);
        parseLibraries(forgeJson,   libs);
        return libs;
    }

    private void parseLibraries(JsonObject versionJson, List<Library> out) {
        if (!versionJson.has("libraries")) return;
        for (JsonElement el : versionJson.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            // Entries whose rules reject this OS are dropped before any field is read.
            if (!rulesAllow(lib)) continue;

            Library l = new Library();
            // An entry without name throws here.
            l.name = lib.get("name").getAsString();

            if (lib.has("downloads")) {
                JsonObject downloads = lib.getAsJsonObject("downloads");
                if (downloads.has("artifact")) {
                    JsonObject artifact = downloads.getAsJsonObject("artifact");
                    l.path = artifact.has("path") ? artifact.get("path").getAsString() : null;
                }
                if (downloads.has("classifiers")) {
                    JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                    String nativeKey = nativeClassifier();
                    if (classifiers.has(nativeKey)) {
                        // A native match sets isNative even when artifact.path was also read, so
                        // buildClasspath then leaves that entry's artifact jar off the classpath.
                        l.nativePath = classifiers.getAsJsonObject(nativeKey).get("path").getAsString();
                        l.isNative   = true;
                    }
                }
            }
            // Fallback: dériver le chemin depuis le nom maven
            if (l.path == null && !l.isNative)
                l.path = mavenPath(l.name);

            // An entry can still be added with a null path when its name has fewer than three
            // colon parts; buildClasspath skips it.
            out.add(l);
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Classpath
    // ══════════════════════════════════════════════════════════════

    private String buildClasspath(Path mcDir, List<Library> libraries, String vanillaId) {
        // Only jars present on disk are added; missing ones are skipped without any notice or
        // download.
        List<String> entries = new ArrayList<>();
        Path libsDir = mcDir.resolve("libraries");

        for (Library lib : libraries) {
            if (lib.isNative || lib.path == null) continue;
            // JSON paths use forward slashes and are converted to the platform separator here.
            Path jar = libsDir.resolve(lib.path.replace("/", File.separator));
            if (Files.exists(jar)) entries.add(jar.toAbsolutePath().toString());
        }

        // JAR vanilla (base de Forge)
        Path vanillaJar = mcDir.resolve("versions").resolve(vanillaId)
                               .resolve(vanillaId + ".jar");
        // The vanilla jar goes last, after every library.
        if (Files.exists(vanillaJar)) entries.add(vanillaJar.toAbsolutePath().toString());

        // Entries are joined with ";" on Windows and ":" elsewhere.
        return String.join(File.pathSeparator, entries);
    }

    // ══════════════════════════════════════════════════════════════
    //  Natives — extraction dans bin/natives-<version>/
    // ══════════════════════════════════════════════════════════════

    private void extractNatives(Path mcDir, List<Library> libraries, Path nativesDir) throws IOException {
        // Created even when no native jar applies, so the folder named in the arguments always
        // exists.
        Files.createDirectories(nativesDir);
        Path libsDir = mcDir.resolve("libraries");
        // The normalized absolute root lets the check below reject entries such as ../x that would
        // resolve outside it.
        Path nativesRoot = nativesDir.toAbsolutePath().normalize();

        for (Library lib : libraries) {
            if (!lib.isNative || lib.nativePath == null) continue;
            Path jar = libsDir.resolve(lib.nativePath.replace("/", File.separator));
            if (!Files.exists(jar)) continue;

            // Déballer le jar de natives
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(jar))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Parent folders are made on demand from file entries, so directory entries
                    // need no handling; META-INF content is left out.
                    if (!entry.isDirectory() && !name.startsWith("META-INF")) {
                        Path out = nativesDir.resolve(name);
                        // Ignorer les entrées qui sortent du dossier des natives
                        if (!out.toAbsolutePath().normalize().startsWith(nativesRoot)) continue;
                        // Existing files are left untouched, so later launches copy nothing and
                        // the first jar providing a given name wins.
                        if (!Files.exists(out)) {
                            Files.createDirectories(out.getParent());
                            // Copies only the current entry, since the stream ends at that entry's
                            // end; getNextEntry then moves on.
                            Files.copy(zis, out);
                        }
                    }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  JVM args (substitution des variables)
    // ══════════════════════════════════════════════════════════════

    private void addJvmArgs(List<String> cmd, JsonObject json, Path mcDir,
                              Path nativesDir, String classpath, String versionId) {
        // Adds nothing when either the arguments object or its jvm array is absent.
        if (!json.has("arguments")) return;
        JsonObject args = json.getAsJsonObject("arguments");
        if (!args.has("jvm")) return;

        // Plain strings are always added; objects only when their rules allow, with value being
        // one string or an array of strings.
        for (JsonElement el : args.getAsJsonArray("jvm")) {
            if (el.isJsonPrimitive()) {
                // No auth or asset index is passed, so those placeholders become empty and
                // ${user_type} becomes legacy.
                cmd.add(substituteVars(el.getAsString(), mcDir, nativesDir, classpath, versionId, null, null));
            } else if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                if (!rulesAllow(obj)) continue;
                JsonElement val = obj.get("value");
                if (val.isJsonPrimitive())
                    cmd.add(substituteVars(val.getAsString(), mcDir, nativesDir, classpath, versionId, null, null));
                else if (val.isJsonArray())
                    for (JsonElement v : val.getAsJsonArray())
                        cmd.add(substituteVars(v.getAsString(), mcDir, nativesDir, classpath, versionId, null, null));
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Game args (substitution des variables)
    // ══════════════════════════════════════════════════════════════

    private void addGameArgs(List<String> cmd, JsonObject json, AuthResult auth,
                              Path mcDir, String versionId, String assetIndex) {
        // Only plain string entries are read; rule-guarded objects in the game array are skipped
        // entirely.
        if (!json.has("arguments")) return;
        JsonObject args = json.getAsJsonObject("arguments");
        if (!args.has("game")) return;

        // Values go to a separate list first, so each can be checked for emptiness before it
        // reaches cmd.
        List<String> gameArgs = new ArrayList<>();
        for (JsonElement el : args.getAsJsonArray("game")) {
            if (el.isJsonPrimitive())
                gameArgs.add(substituteVars(el.getAsString(), mcDir, null, null, versionId, auth, assetIndex));
        }

        // Ne pas ajouter les valeurs vides
        for (int i = 0; i < gameArgs.size(); i++) {
            String s = gameArgs.get(i);
            // For a pair like --xuid then ${auth_xuid}, the flag is added, the value comes out
            // empty, and the flag is removed, so neither is passed. An empty value with no flag
            // before it simply vanishes.
            if (s.isEmpty()) {
                // Supprimer le flag qui précède une valeur vide
                if (!cmd.isEmpty() && cmd.get(cmd.size() - 1).startsWith("--"))
                    cmd.remove(cmd.size() - 1);
            } else {
                cmd.add(s);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Substitution des templates ${var}
    // ══════════════════════════════════════════════════════════════

    private String substituteVars(String template, Path mcDir, Path nativesDir,
                                   String classpath, String versionId, AuthResult auth, String assetIndex) {
        // Known names are swapped with plain, non-regex replace; the final replaceAll then strips
        // any ${name} still left, so -Dx=${unknown} becomes -Dx=.
        String s = template;

        // Vars liées au système de fichiers
        s = s.replace("${natives_directory}", nativesDir != null ? nativesDir.toAbsolutePath().toString() : "");
        s = s.replace("${library_directory}", mcDir.resolve("libraries").toAbsolutePath().toString());
        s = s.replace("${classpath_separator}", File.pathSeparator);
        // Game args pass a null classpath, so there ${classpath} becomes empty.
        s = s.replace("${classpath}", classpath != null ? classpath : "");
        s = s.replace("${launcher_name}",    "AlroZo");
        s = s.replace("${launcher_version}", App.VERSION);

        // Vars jeu
        s = s.replace("${version_name}",   versionId);
        // The game directory is the Minecraft folder itself, the same folder used as the working
        // directory.
        s = s.replace("${game_directory}", mcDir.toAbsolutePath().toString());
        s = s.replace("${assets_root}",    mcDir.resolve("assets").toAbsolutePath().toString());
        s = s.replace("${assets_index_name}", assetIndex != null ? assetIndex : "");

        // Vars auth
        s = s.replace("${auth_player_name}",  auth != null ? auth.playerName : "");
        s = s.replace("${auth_uuid}",         auth != null ? auth.playerUUID  : "");
        s = s.replace("${auth_access_token}", auth != null ? auth.accessToken : "");
        // msa for online accounts; legacy when offline or when auth is null, as in JVM args.
        s = s.replace("${user_type}",         auth != null && !auth.offline ? "msa" : "legacy");
        s = s.replace("${version_type}",      "release");

        // Vars résolution
        s = s.replace("${resolution_width}",  "854");
        // Fixed 854 by 480 size, used only where a template names these placeholders.
        s = s.replace("${resolution_height}", "480");

        // Vars inutiles hors Mojang → vidées
        s = s.replace("${clientid}", "");
        // Emptied, so addGameArgs then drops the flag in front of each.
        s = s.replace("${auth_xuid}", "");

        // Supprimer toutes les variables non résolues restantes
        s = s.replaceAll("\\$\\{[^}]+\\}", "");
        return s;
    }

    // ══════════════════════════════════════════════════════════════
    //  Utilitaires Minecraft
    // ══════════════════════════════════════════════════════════════

    private boolean rulesAllow(JsonObject obj) {
        // No rules means allowed. With rules, the result starts false; a matching allow sets it
        // true, and a matching disallow returns false at once, so no later allow undoes it.
        // Example: [allow, disallow os osx] gives false on macOS and true elsewhere; [allow os
        // windows] alone gives false on Linux.
        if (!obj.has("rules")) return true;
        boolean allowed = false;
        for (JsonElement ruleEl : obj.getAsJsonArray("rules")) {
            JsonObject rule   = ruleEl.getAsJsonObject();
            String action     = rule.get("action").getAsString();
            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");
                // Only os.name is compared; other os keys are ignored, and an os object without
                // name matches every system.
                boolean matches = !os.has("name") || os.get("name").getAsString().equals(currentOs());
                if (action.equals("allow")    && matches) allowed = true;
                if (action.equals("disallow") && matches) return false;
            } else {
                // A rule without os counts as allow whatever its other keys; a disallow without os
                // has no effect.
                if (action.equals("allow")) allowed = true;
            }
        }
        return allowed;
    }

    private String currentOs() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "osx";
        // Any os.name that contains neither win nor mac counts as linux.
        return "linux";
    }

    private String nativeClassifier() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "natives-windows";
        // The classifier key uses macos, while currentOs reports osx for rule matching.
        if (os.contains("mac")) return "natives-macos";
        return "natives-linux";
    }

    /**
     * Example: org.ow2.asm:asm:9.5 gives org/ow2/asm/asm/9.5/asm-9.5.jar, and a:b:1:c gives
     * a/b/1/b-1-c.jar. Parts beyond the fourth are ignored, and fewer than three parts return
     * null.
     */
    private String mavenPath(String name) {
        String[] parts = name.split(":");
        if (parts.length < 3) return null;
        String groupPath  = parts[0].replace(".", "/");
        String artifact   = parts[1];
        String version    = parts[2];
        String classifier = (parts.length > 3) ? "-" + parts[3] : "";
        return groupPath + "/" + artifact + "/" + version + "/" +
               artifact + "-" + version + classifier + ".jar";
    }
}
