#!/usr/bin/env bash
# Starts the app on this machine: the stand-in workspace server (stubs/server.py), then MainActivity under Robolectric.
# Prints what the screen shows; on x86_64, where Robolectric's native graphics load, also saves app/target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
graphics=""
if [ "$(uname -m)" = x86_64 ]; then graphics="-Drobolectric.graphicsMode=NATIVE"; fi
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.args=$graphics -Dstart.shot=$PWD/app/target/screen.png"
