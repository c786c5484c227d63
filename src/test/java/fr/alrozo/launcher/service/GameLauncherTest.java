package fr.alrozo.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.alrozo.launcher.model.AuthResult;
import fr.alrozo.launcher.model.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GameLauncher sur le dossier de jeu remplaçant de stubs/minecraft (son jeu affiche ce qu'il reçoit). */
class GameLauncherTest {

    static final String FORGE = "1.20.1-forge-47.2.0";

    @TempDir
    static Path mcDir;
    Config config;

    @BeforeAll
    static void installGame() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/minecraft/install.sh", mcDir.toString())
            .inheritIO().start().waitFor());
    }

    @BeforeEach
    void pointAtGame() {
        config = new Config();
        config.minecraftDir = mcDir.toString();
        config.javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        config.ramMin = 256;
        config.ramMax = 512;
    }

    /** Lance le jeu et rend ce qu'il affiche. */
    private List<String> play(AuthResult auth) throws Exception {
        Process game = new GameLauncher(config).launch(auth);
        List<String> out = game.inputReader().lines().toList();
        assertEquals(0, game.waitFor(), String.join("\n", out));
        return out;
    }

    private static List<String> gameArgs(List<String> out) {
        return out.stream().takeWhile(l -> !l.startsWith("native: ") && !l.startsWith("classpath: ")).toList();
    }

    private static String after(List<String> args, String flag) {
        return args.get(args.indexOf(flag) + 1);
    }

    private String log() throws IOException {
        return Files.readString(mcDir.resolve("the-war-dead-launch.log"));
    }

    @Test
    void offlineLaunchBuildsCommandFromVersionJsons() throws Exception {
        config.autoConnect = true;
        config.serverIp = "play.alrozo.fr";
        config.serverPort = 25570;

        List<String> out = play(AuthResult.offline("Steve"));
        List<String> args = gameArgs(out);

        assertEquals("Steve", after(args, "--username"));
        assertEquals("00000000-0000-0000-0000-000000000000", after(args, "--uuid"));
        assertEquals("0", after(args, "--accessToken"));
        assertEquals("legacy", after(args, "--userType"));
        assertEquals("forgeclient", after(args, "--launchTarget"));
        assertFalse(args.contains("--clientId"));
        assertFalse(args.contains("--xuid"));
        assertEquals(List.of("--quickPlayMultiplayer", "play.alrozo.fr:25570"), args.subList(args.size() - 2, args.size()));

        Path libs = mcDir.resolve("libraries");
        List<Path> classpath = List.of(
            libs.resolve("com/example/plain/1.0/plain-1.0.jar"),
            libs.resolve("com/example/maven/2.0/maven-2.0.jar"),
            libs.resolve("net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0.jar"),
            mcDir.resolve("versions/1.20.1/1.20.1.jar"));
        assertEquals("classpath: " + String.join(File.pathSeparator, classpath.stream().map(Path::toString).toList()),
            out.get(out.size() - 1));
        assertTrue(out.contains("native: liblwjgl.so"), String.join("\n", out));
        assertTrue(Files.exists(mcDir.resolve("bin/natives-" + FORGE + "/liblwjgl.so")));

        String log = log();
        assertTrue(log.contains("-DignoreList=bootstraplauncher,securejarhandler,1.20.1"), log);
        assertTrue(log.contains("-Xms256M") && log.contains("-Xmx512M"), log);
        assertFalse(log.contains("-XstartOnFirstThread"), log);
        assertTrue(log.contains("Steve"), log);
    }

    @Test
    void microsoftLaunchPassesTokenButLogMasksIt() throws Exception {
        config.serverIp = "";
        AuthResult auth = new AuthResult();
        auth.playerName = "Alex";
        auth.playerUUID = "0123456789abcdef0123456789abcdef";
        auth.accessToken = "jeton-secret";

        List<String> args = gameArgs(play(auth));

        assertEquals("msa", after(args, "--userType"));
        assertEquals("jeton-secret", after(args, "--accessToken"));
        assertFalse(args.contains("--quickPlayMultiplayer"));
        assertTrue(log().contains("--accessToken \\\n  ***"), log());
        assertFalse(log().contains("jeton-secret"));
    }

    @Test
    void gameFolderWithoutForgeIsRefused(@TempDir Path vanillaOnly) throws IOException {
        Files.createDirectories(vanillaOnly.resolve("versions/1.20.1"));
        config.minecraftDir = vanillaOnly.toString();
        GameLauncher launcher = new GameLauncher(config);

        assertFalse(launcher.isForgeInstalled());
        Exception e = assertThrows(IOException.class, () -> launcher.launch(AuthResult.offline("Steve")));
        assertTrue(e.getMessage().startsWith("Forge 1.20.1 non installé"), e.getMessage());
    }
}
