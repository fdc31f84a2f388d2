#!/usr/bin/env bash
# Builds the stand-ins' sample data (never committed) into the folder given, default stubs/data:
#   clients/HiTech (1.7.10), clients/TechnoMagic (1.12.2): minecraft.jar (game stand-in), a library,
#   mods, optional mods, configs and authlib-injector.jar (agent stand-in);
#   clients/assets1.7.10, clients/assets1.12 with indexes/; clients/jre8/bin/java, which runs this
#   machine's java and ignores the old profile's JVM flags (no Java 8 is served here).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(mkdir -p "${1:-$here/data}" && cd "${1:-$here/data}" && pwd)
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT

javac -d "$build/classes" "$here/game/net/minecraft/launchwrapper/Launch.java" "$here/game/AuthlibAgent.java"
jar cf "$build/minecraft.jar" -C "$build/classes" net
printf 'Premain-Class: AuthlibAgent\n' > "$build/agent.mf"
jar cfm "$build/authlib-injector.jar" "$build/agent.mf" -C "$build/classes" AuthlibAgent.class

# jar_of FILE TEXT: a jar holding one text file
jar_of() {
    mkdir -p "$(dirname "$1")" "$build/content"
    echo "$2" > "$build/content/info.txt"
    jar cf "$1" -C "$build/content" info.txt
}

client() {
    local dir="$out/clients/$1"
    mkdir -p "$dir/config"
    cp "$build/minecraft.jar" "$build/authlib-injector.jar" "$dir/"
    jar_of "$dir/libraries/launchwrapper/launchwrapper-1.12.jar" "library of $1"
    shift
    for mod in "$@"; do jar_of "$dir/mods/$mod.jar" "mod $mod"; done
    jar_of "$dir/mods/optional/optifine.jar" "optional mod optifine"
    jar_of "$dir/mods/optional/journeymap.jar" "optional mod journeymap"
    echo "# config of $(basename "$dir")" > "$dir/config/forge.cfg"
}
client HiTech industrialcraft buildcraft
client TechnoMagic thaumcraft botania

for index in 1.7.10 1.12; do
    mkdir -p "$out/clients/assets$index/indexes"
    echo '{"objects":{}}' > "$out/clients/assets$index/indexes/$index.json"
done

mkdir -p "$out/clients/jre8/bin"
printf '#!/bin/sh\nexec "%s" -XX:+IgnoreUnrecognizedVMOptions "$@"\n' "$(command -v java)" > "$out/clients/jre8/bin/java"
chmod +x "$out/clients/jre8/bin/java"
echo "Sample data in $out"
