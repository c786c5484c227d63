#!/usr/bin/env bash
# Installe un dossier de jeu remplaçant, tel qu'une installation de Forge 1.20.1 se présente au launcher :
# JSON de version vanilla et Forge, jar du jeu (Game.java compilé), bibliothèques et natives faites de texte.
# Usage : bash stubs/minecraft/install.sh DOSSIER
set -euo pipefail
mc=$(realpath -m "$1")
here=$(cd "$(dirname "$0")" && pwd)
forge=1.20.1-forge-47.2.0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$mc/versions/1.20.1" "$mc/versions/$forge"

# lib CHEMIN FICHIER : un jar sous libraries/ qui contient un fichier texte
lib() {
  mkdir -p "$(dirname "$mc/libraries/$1")" "$tmp/$1.d"
  echo "$2" > "$tmp/$1.d/$2"
  jar cf "$mc/libraries/$1" -C "$tmp/$1.d" "$2"
}
lib com/example/plain/1.0/plain-1.0.jar plain.txt
lib com/example/maven/2.0/maven-2.0.jar maven.txt
lib com/example/skipped/1.0/skipped-1.0.jar skipped.txt
lib org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar liblwjgl.so
lib org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-windows.jar lwjgl.dll
lib org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-macos.jar liblwjgl.dylib
lib net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0.jar forge.txt

javac -d "$tmp/game" "$here/Game.java"
jar cf "$mc/versions/1.20.1/1.20.1.jar" -C "$tmp/game" Game.class

cat > "$mc/versions/1.20.1/1.20.1.json" <<'JSON'
{
  "id": "1.20.1",
  "assets": "5",
  "libraries": [
    {"name": "com.example:plain:1.0", "downloads": {"artifact": {"path": "com/example/plain/1.0/plain-1.0.jar"}}},
    {"name": "com.example:maven:2.0"},
    {"name": "com.example:skipped:1.0", "downloads": {"artifact": {"path": "com/example/skipped/1.0/skipped-1.0.jar"}},
     "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "linux"}}]},
    {"name": "org.lwjgl:lwjgl:3.3.1:natives", "downloads": {"classifiers": {
      "natives-linux": {"path": "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar"},
      "natives-windows": {"path": "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-windows.jar"},
      "natives-macos": {"path": "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-macos.jar"}}}}
  ],
  "arguments": {
    "jvm": ["-Djava.library.path=${natives_directory}",
      {"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
      "-cp", "${classpath}"],
    "game": ["--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
      "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
      "--accessToken", "${auth_access_token}", "--clientId", "${clientid}", "--xuid", "${auth_xuid}",
      "--userType", "${user_type}", "--versionType", "${version_type}"]
  }
}
JSON

cat > "$mc/versions/$forge/$forge.json" <<JSON
{
  "id": "$forge",
  "inheritsFrom": "1.20.1",
  "mainClass": "Game",
  "libraries": [
    {"name": "net.minecraftforge:forge:1.20.1-47.2.0",
     "downloads": {"artifact": {"path": "net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0.jar"}}}
  ],
  "arguments": {
    "jvm": ["-DignoreList=bootstraplauncher,securejarhandler"],
    "game": ["--launchTarget", "forgeclient"]
  }
}
JSON
echo "Dossier de jeu remplaçant prêt : $mc"
