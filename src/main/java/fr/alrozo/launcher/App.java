/*
 * JavaFX entry point: start loads the settings into the shared static config and opens the main
 * window with them, and stop saves them back if loading happened.
 */
package fr.alrozo.launcher;

import fr.alrozo.launcher.model.Config;

import javafx.application.Application;
import javafx.stage.Stage;

public class App extends Application {

    public static final String VERSION = "1.0.0";
    public static Config config;

    @Override
    public void start(Stage stage) {
        config = Config.load();
        new MainWindow(stage, config).show();
    }

    @Override
    public void stop() {
        if (config != null) config.save();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
