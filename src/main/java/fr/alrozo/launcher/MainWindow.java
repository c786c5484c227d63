package fr.alrozo.launcher;

import fr.alrozo.launcher.model.AuthResult;
import fr.alrozo.launcher.model.Config;
import fr.alrozo.launcher.model.NewsItem;
import fr.alrozo.launcher.service.ApiService;
import fr.alrozo.launcher.service.GameLauncher;
import fr.alrozo.launcher.service.MicrosoftAuth;
import fr.alrozo.launcher.service.ModManager;

import java.nio.file.Paths;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Fenêtre principale : news, version du modpack, connexion, paramètres et bouton Jouer.
 * Les appels réseau, disque et processus tournent hors du thread JavaFX.
 */
public class MainWindow {

    private final Stage stage;
    private final Config config;
    private final ApiService api;
    private final ModManager mods;
    private final GameLauncher launcher;
    private final MicrosoftAuth auth;

    private AuthResult session; // Session Microsoft, null = profil hors ligne

    private final ListView<String> news = new ListView<>();
    private final Label versionLabel = new Label("Modpack : …");
    private final Label playerLabel = new Label("Non connecté");
    private final TextField pseudoField = new TextField();
    private final Button playButton = new Button("Jouer");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label status = new Label();

    public MainWindow(Stage stage, Config config) {
        this.stage = stage;
        this.config = config;
        this.api = new ApiService(config);
        this.mods = new ModManager(config, api);
        this.launcher = new GameLauncher(config);
        this.auth = new MicrosoftAuth(config);
    }

    public void show() {
        Button msButton = new Button("Connexion Microsoft");
        Button settingsButton = new Button("Paramètres");
        msButton.setOnAction(e -> async(() -> {
            AuthResult r = auth.authenticate(msg -> ui(() -> status.setText(msg)));
            ui(() -> setSession(r));
        }));
        settingsButton.setOnAction(e -> openSettings());
        playButton.setOnAction(e -> play());
        pseudoField.setPromptText("Pseudo");

        news.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                setWrapText(true);
                setPrefWidth(0);
            }
        });
        progress.setMaxWidth(Double.MAX_VALUE);
        status.setWrapText(true);

        HBox top = new HBox(20, versionLabel, playerLabel);
        HBox actions = new HBox(10, new Label("Pseudo"), pseudoField, msButton, settingsButton, playButton);
        BorderPane root = new BorderPane(news, top, null, new VBox(10, actions, progress, status), null);
        root.setPadding(new Insets(10));
        BorderPane.setMargin(news, new Insets(10, 0, 10, 0));

        stage.setTitle("AlroZo Launcher " + App.VERSION);
        stage.setScene(new Scene(root, 800, 560));
        stage.show();

        async(() -> {
            var items = api.fetchNews();
            ui(() -> items.forEach(n -> news.getItems().add(format(n))));
        }, e -> news.getItems().setAll("News indisponibles : " + e.getMessage()));
        async(() -> {
            String version = mods.getRemoteVersion();
            ui(() -> versionLabel.setText("Modpack : " + version));
        });
        // Session enregistrée : on la rafraîchit au démarrage
        if (!config.refreshToken.isBlank()) {
            async(() -> {
                AuthResult r = auth.refresh(config.refreshToken);
                ui(() -> setSession(r));
            });
        }
    }

    private String format(NewsItem n) {
        return n.title + "\n" + n.author + " — " + n.date + "\n" + n.content;
    }

    /** Enregistre la session dans la config ; null (refus) efface les tokens enregistrés. */
    private void setSession(AuthResult r) {
        session = r;
        if (r == null) {
            config.accessToken = "";
            config.refreshToken = "";
            playerLabel.setText("Non connecté");
        } else {
            config.playerName = r.playerName;
            config.playerUUID = r.playerUUID;
            config.accessToken = r.accessToken;
            config.refreshToken = r.refreshToken;
            playerLabel.setText("Connecté : " + r.playerName + " (Microsoft)");
            status.setText("Connecté en tant que " + r.playerName + ".");
        }
        config.save();
    }

    private void play() {
        String name = pseudoField.getText().trim();
        if (session == null && name.isEmpty()) {
            status.setText("Saisissez un pseudo ou connectez-vous avec Microsoft.");
            return;
        }
        AuthResult player = session != null ? session : AuthResult.offline(name);
        playButton.setDisable(true);
        async(() -> {
            try {
                // findForgeVersion lève l'exception dont le message dit quoi installer
                if (!launcher.isForgeInstalled()) launcher.findForgeVersion(Paths.get(config.minecraftDir));
                int updated = mods.sync((file, p) -> ui(() -> {
                    progress.setProgress(p);
                    status.setText("Mods : " + file);
                }));
                Process game = launcher.launch(player);
                // La sortie du jeu doit être lue, sinon il bloque quand le tampon est plein
                async(() -> game.inputReader().lines().forEach(System.out::println));
                ui(() -> status.setText("Jeu lancé (" + updated + " mod(s) mis à jour)"));
                int code = game.waitFor();
                ui(() -> status.setText("Jeu terminé (code " + code + ")"));
            } finally {
                ui(() -> playButton.setDisable(false));
            }
        });
    }

    private void openSettings() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Paramètres");
        dialog.initOwner(stage);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        TextField mcDir = field(grid, "Dossier .minecraft", config.minecraftDir);
        TextField java = field(grid, "Java", config.javaPath);
        TextField ramMin = field(grid, "RAM min (Mo)", config.ramMin);
        TextField ramMax = field(grid, "RAM max (Mo)", config.ramMax);
        TextField clientId = field(grid, "Client ID Microsoft", config.azureClientId);
        TextField serverIp = field(grid, "IP du serveur", config.serverIp);
        TextField serverPort = field(grid, "Port du serveur", config.serverPort);
        TextField backend = field(grid, "URL du backend", config.backendUrl);
        CheckBox autoConnect = new CheckBox("Connexion automatique au serveur");
        autoConnect.setSelected(config.autoConnect);
        grid.add(autoConnect, 1, grid.getRowCount());
        dialog.getDialogPane().setContent(grid);

        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            // Les nombres sont lus d'abord : une saisie invalide ne change rien
            int min = Integer.parseInt(ramMin.getText().trim());
            int max = Integer.parseInt(ramMax.getText().trim());
            int port = Integer.parseInt(serverPort.getText().trim());
            config.minecraftDir = mcDir.getText().trim();
            config.javaPath = java.getText().trim();
            config.ramMin = min;
            config.ramMax = max;
            config.azureClientId = clientId.getText().trim();
            config.serverIp = serverIp.getText().trim();
            config.serverPort = port;
            config.autoConnect = autoConnect.isSelected();
            config.backendUrl = backend.getText().trim();
            config.save();
            status.setText("Paramètres enregistrés.");
        } catch (NumberFormatException e) {
            status.setText("Valeur numérique invalide : " + e.getMessage());
        }
    }

    private TextField field(GridPane grid, String label, Object value) {
        TextField f = new TextField(String.valueOf(value));
        grid.addRow(grid.getRowCount(), new Label(label), f);
        return f;
    }

    // ── Threads ───────────────────────────────────────────────

    private interface Task {
        void run() throws Exception;
    }

    private void ui(Runnable r) {
        Platform.runLater(r);
    }

    private void async(Task task) {
        async(task, e -> status.setText(e.getMessage()));
    }

    /** Lance la tâche sur un thread démon ; une erreur est passée à onError sur le thread JavaFX. */
    private void async(Task task, Consumer<Exception> onError) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
                ui(() -> onError.accept(e));
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
