#!/usr/bin/env bash
# Starts the app under Robolectric (builds if needed): tools/launcher's StartApp starts the art data
# server stand-in on a free loopback port, points the JVM's proxy settings at it, runs the app from
# splash_activity, prints what the main screen shows and stops the stand-in at the end.
# The phone's storage is kept in target/phone-storage between runs.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
