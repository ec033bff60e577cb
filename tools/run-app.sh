#!/usr/bin/env bash
# Start the app for a person: launches the launcher activity under Robolectric (no emulator),
# prints the visible texts and writes target/launch/screen.png + target/launch/texts.txt.
# Options (Maven -D properties): -Dlaunch.activity=ru.dalvitra.driverassistant.radar.RadarActivity  -Dlaunch.click=Go,OK
#                                -Dlaunch.qualifiers=w411dp-h891dp-xxhdpi  -Dlaunch.out=dir
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -v '^\[Robolectric\] WARN: Android SDK 3[67]'
