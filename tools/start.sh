#!/usr/bin/env bash
# The start command: runs the app (MainActivity, with NativePushApplication from the manifest) under
# Robolectric and follows the steps in STEPS_FILE, printing the texts on the screen after each step.
# See README.md, "Start". Usage: tools/start.sh STEPS_FILE
#
# It builds first (tools/prepare-aars.sh, then mvn test-compile) when the sources changed since the last
# build, and then runs stubs.start.AppStart with surefire:test alone, so a second run started while the
# first is running reuses the built classes and neither cleans nor recompiles them. The gateway: if none
# listens on 127.0.0.1:443 (tools/gateway.sh), the run starts one in its own process.
# On x86_64 Robolectric draws with NATIVE graphics and a PNG of each step goes to target/start/screens/.
# Extra Maven arguments (e.g. MVN_ARGS=-o) are passed to both Maven calls.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

build() {
  mkdir -p target/start
  (
    flock 9
    stamp=target/start/built
    if [ ! -f "$stamp" ] || [ -n "$(find src stubs tools pom.xml -newer "$stamp" -type f -print -quit)" ]; then
      echo "[start] building the app and the stand-ins (mvn test-compile)..."
      touch target/start/building
      bash tools/prepare-aars.sh >/dev/null
      # shellcheck disable=SC2086
      mvn -B -q test-compile ${MVN_ARGS:-}
      # shellcheck disable=SC2086
      mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start/classpath.txt ${MVN_ARGS:-} >/dev/null
      mv target/start/building "$stamp"
    fi
  ) 9>target/start/build.lock
}

if [ "${1:-}" = "--build" ]; then build; exit 0; fi
[ $# -eq 1 ] && [ -f "$1" ] || { echo "usage: tools/start.sh STEPS_FILE" >&2; exit 2; }
steps=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
build
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
# shellcheck disable=SC2086
exec mvn -B -q surefire:test -Dtest=AppStart -Dstart.steps="$steps" -Drobolectric.graphicsMode=$graphics ${MVN_ARGS:-}
