package fr.alrozo.launcher.model;

public class AuthResult {
    public String playerName;
    public String playerUUID;  // UUID avec tirets (Minecraft standard)
    public String accessToken; // Bearer token (ou "0" pour offline)
    public String refreshToken; // Token de renouvellement MSA (null pour offline)
    public boolean offline;    // true = pas de vraie auth

    /**
     * An offline profile has an all-zero UUID, the token "0" and no refresh token. substituteVars
     * maps it to user_type "legacy".
     */
    public static AuthResult offline(String name) {
        AuthResult r = new AuthResult();
        r.playerName = name;
        r.playerUUID = "00000000-0000-0000-0000-000000000000";
        r.accessToken = "0";
        r.offline = true;
        return r;
    }
}
