#!/usr/bin/env bash
# Runs a jshell script on the build's classpath, building first when the sources changed:
#   ./host.sh examples/start-activity.jsh
set -euo pipefail
cd "$(dirname "$0")"
cp_file=target/classpath.txt
if [ ! -f "$cp_file" ] || [ -n "$(find src/main stubs pom.xml -newer "$cp_file" -print -quit)" ]; then
    mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile="$cp_file" >&2
fi
exec jshell --class-path "target/classes:$(cat "$cp_file")" -R-Dfile.encoding=UTF-8 "$@"
