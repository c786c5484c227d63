package fr.alrozo.launcher.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.alrozo.launcher.model.Config;
import fr.alrozo.launcher.model.ModEntry;
import fr.alrozo.launcher.model.NewsItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Client du backend : liste des mods, téléchargement d'un mod et news.
 * L'URL du backend est relue dans la config à chaque appel.
 */
public class ApiService {

    private static final Gson GSON = new Gson();
    private static final HttpClientResponseHandler<String> TEXT = r -> EntityUtils.toString(r.getEntity(), "UTF-8");

    private final Config config;

    public ApiService(Config config) {
        this.config = config;
    }

    /** Réponse de /api/mods. */
    public static class ModListResponse {
        public String version;
        public List<ModEntry> mods;
    }

    public ModListResponse fetchModList() throws IOException {
        return GSON.fromJson(get(config.backendUrl + "/api/mods", TEXT), ModListResponse.class);
    }

    public List<NewsItem> fetchNews() throws IOException {
        return GSON.fromJson(get(config.backendUrl + "/api/news", TEXT),
            new TypeToken<List<NewsItem>>() {}.getType());
    }

    /** Télécharge le mod dans target. Une URL relative part de l'URL du backend. */
    public void downloadMod(ModEntry mod, Path target) throws IOException {
        String url = URI.create(config.backendUrl).resolve(mod.downloadUrl).toString();
        get(url, r -> {
            try (InputStream in = r.getEntity().getContent()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return null;
        });
    }

    // ── Helpers HTTP ──────────────────────────────────────────

    private <T> T get(String url, HttpClientResponseHandler<T> handler) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            return http.execute(new HttpGet(URI.create(url)), r -> {
                // Un statut d'erreur lève une exception : une page d'erreur n'est jamais lue
                // comme une réponse ni écrite comme un .jar.
                if (r.getCode() >= 400) throw new IOException("Erreur HTTP " + r.getCode() + " : " + url);
                return handler.handleResponse(r);
            });
        }
    }
}
