/*
 * Keeps the launcher settings as pretty-printed JSON in a per-user file, with starting values
 * taken from a properties resource packed in the jar. The file path and the defaults are static
 * and set once when the class loads; every new instance's field initializers read those defaults.
 * load returns the saved settings when the file parses, and otherwise writes and returns a fresh
 * instance; save writes every public field back.
 */
package fr.alrozo.launcher.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = getConfigPath();
    /**
     * Loaded once; when the resource is absent the set is empty, so every lookup falls back to its
     * inline default.
     */
    private static final Properties DEFAULTS = loadDefaults();

    // Ces valeurs viennent de defaults.properties (embarqué dans le .jar)
    // puis sont sauvegardées dans config.json
    public String backendUrl   = DEFAULTS.getProperty("backend.url", "http://localhost:3000");
    /**
     * An empty serverIp makes GameLauncher skip the quick-play server arguments.
     */
    public String serverIp     = DEFAULTS.getProperty("server.ip", "");
    public int    serverPort   = intProp("server.port", 25565);
    public boolean autoConnect= boolProp("auto.connect", true);
    /**
     * Worked out for each new instance from APPDATA or the home folder.
     */
    public String minecraftDir = getDefaultMcDir();
    /**
     * A bare name, so the system PATH decides which Java runs.
     */
    public String javaPath     = "java";
    /**
     * Megabytes, passed as -Xms and -Xmx; for example 2048 gives -Xms2048M.
     */
    public int    ramMin       = intProp("ram.min", 2048);
    public int    ramMax       = intProp("ram.max", 4096);
    public String playerName   = "";
    public String playerUUID   = "";
    public String accessToken  = "";
    public String refreshToken = "";  // Refresh token MSA
    public String azureClientId= "";

    public static Config load() {
        try {
            if (Files.exists(CONFIG_FILE)) {
                // Any exception here, such as an unreadable file or invalid JSON, is logged in the
                // catch, and a new default config then overwrites the file.
                Config saved = GSON.fromJson(Files.readString(CONFIG_FILE), Config.class);
                // Valeurs null ou vides → on repart sur les defaults
                if (saved.backendUrl == null || saved.backendUrl.isBlank()) saved.backendUrl = DEFAULTS.getProperty("backend.url", "http://localhost:3000");
                // Only these two fields are repaired; every other field keeps whatever the file
                // holds.
                if (saved.serverIp   == null || saved.serverIp.isBlank())   saved.serverIp   = DEFAULTS.getProperty("server.ip", "");
                return saved;
            }
        } catch (Exception e) {
            System.err.println("Config corrompue, recréation : " + e.getMessage());
        }
        Config fresh = new Config();
        // Written at once, so the next start finds a file to read.
        fresh.save();
        return fresh;
    }

    public void save() {
        try {
            // Creates the AlroZo or .alrozo folder on the first save.
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, GSON.toJson(this));
        } catch (Exception e) {
            // A failed write is only logged; the settings stay in memory for the rest of the
            // session.
            System.err.println("Impossible de sauvegarder la config : " + e.getMessage());
        }
    }

    private static Properties loadDefaults() {
        Properties props = new Properties();
        try (var in = Config.class.getResourceAsStream(
                "/fr/alrozo/launcher/defaults.properties")) {
            // Read as UTF-8 rather than the ISO-8859-1 that Properties.load uses on a raw stream,
            // so accented values survive.
            if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("defaults.properties introuvable : " + e.getMessage());
        }
        return props;
    }

    private static int intProp(String key, int fallback) {
        // A missing key parses the fallback itself; a bad value such as ram.max=abc also yields
        // the fallback, 4096.
        try { return Integer.parseInt(DEFAULTS.getProperty(key, String.valueOf(fallback))); }
        catch (Exception e) { return fallback; }
    }

    private static boolean boolProp(String key, boolean fallback) {
        String v = DEFAULTS.getProperty(key);
        // Only a missing key uses the fallback; any present value other than "true" (case ignored)
        // gives false, for example auto.connect=yes gives false.
        return v != null ? Boolean.parseBoolean(v) : fallback;
    }

    private static Path getConfigPath() {
        // When APPDATA is set, the file is %APPDATA%/AlroZo/config.json. Otherwise it is
        // ~/.alrozo/config.json under the user home.
        String appData = System.getenv("APPDATA");
        if (appData != null) return Paths.get(appData, "AlroZo", "config.json");
        return Paths.get(System.getProperty("user.home"), ".alrozo", "config.json");
    }

    private static String getDefaultMcDir() {
        // Follows the same APPDATA rule as the config path, giving %APPDATA%/.minecraft or
        // ~/.minecraft.
        String appData = System.getenv("APPDATA");
        if (appData != null) return Paths.get(appData, ".minecraft").toString();
        return Paths.get(System.getProperty("user.home"), ".minecraft").toString();
    }
}
