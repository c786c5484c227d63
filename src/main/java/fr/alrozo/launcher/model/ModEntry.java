package fr.alrozo.launcher.model;

/**
 * Public fields with no logic. Nothing here checks the values it is given.
 */
public class ModEntry {
    public String filename;     // nom du fichier .jar
    public String sha256;       // hash SHA-256 du fichier
    public long   size;         // taille en octets
    public String downloadUrl;
}
