#!/usr/bin/env bash
# Platzhalter-Installation: legt in den Ordner $1 einen Installationsbaum für den Launcher an,
# mit dem Launcher aus target/classes (erst bauen) in lib/ und den Platzhaltern für Server und
# Viewer als Grundinstallation.
set -euo pipefail
dir=$1
here=$(cd "$(dirname "$0")" && pwd)
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
mkdir -p "$dir/lib" "$dir/server/lib" "$dir/viewer/lib"
"${bin}javac" --release 17 -d "$build" "$here"/de/dn/synapse/*/*.java
"${bin}jar" --create --file "$dir/server/synapse-server.jar" -C "$build" de/dn/synapse/server
"${bin}jar" --create --file "$dir/viewer/synapse-viewer.jar" -C "$build" de/dn/synapse/viewer
"${bin}jar" --create --file "$dir/lib/synapse-launcher.jar" \
    --main-class de.dn.synapse.launcher.Launcher -C "$here/../target/classes" .
echo "Installationsbaum gelegt: $dir"
