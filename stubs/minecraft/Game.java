// Remplaçant du jeu (Minecraft avec Forge n'est pas reconstruit ici) : affiche chaque argument reçu, un par
// ligne, puis le nom de chaque fichier du dossier java.library.path et son java.class.path, et rend 0.
// stubs/minecraft/install.sh le compile en versions/1.20.1/1.20.1.jar ; le JSON Forge le nomme mainClass.
import java.io.File;

public class Game {
    public static void main(String[] args) {
        for (String arg : args) System.out.println(arg);
        String[] natives = new File(System.getProperty("java.library.path")).list();
        if (natives != null) for (String file : natives) System.out.println("native: " + file);
        System.out.println("classpath: " + System.getProperty("java.class.path"));
    }
}
