#!/usr/bin/env bash
# Starts the example host with the mod: builds, then reads console actions from standard input.
# JVM flags go first, e.g.  ./host.sh -Dselsarex.phase3.attach=true   (or pipe a script in).
# The game folder (saves/, config/, logs/) is the current directory.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
mvn -q -ntp -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java "$@" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" examplehost.launch.Launcher
