#!/usr/bin/env bash
# Device stand-in: starts the app in Robolectric (SDK 35, native graphics) on a stand-in device, with the backend
# stand-in in the same process when port 443 is free, and reads device commands from standard input until it ends
# (type "help"). A second radio starts with the same command: it gets its own storage (target/device/radio2, ...).
#
#   stubs/device/run.sh [--fresh] [--state DIR|none] [--boot] [--no-backend] [--log] [--no-build] [--qualifiers Q] [--ask] [--owner]
#     --fresh       wipe the device's storage first (a new device: not logged in)
#     --state DIR   the device's storage kept between runs (default: the first free target/device/radioN); none: nothing kept
#     --boot        start as after a reboot (BOOT_COMPLETED, the app is not opened; "launch" opens it)
#     --no-backend  never serve the backend stand-in from this process
#     --log         print the app's android.util.Log output
#     --no-build    skip "mvn -q test-compile"
#     --qualifiers Q  the screen (Robolectric qualifiers, e.g. w360dp-h2600dp; default w360dp-h780dp-xhdpi)
#     --ask         grant no runtime permission at install: each request of the app waits for "allow" or "deny"
#     --owner       the app's device admin receiver is the device owner (as "dpm set-device-owner"), for its kiosk mode
#   e.g.  stubs/device/run.sh --fresh < my-commands.txt      or interactively:  stubs/device/run.sh
set -euo pipefail
cd "$(dirname "$0")/../.."
BUILD="${BUILD_DIR:-target}"
props=() build=1
while [ $# -gt 0 ]; do
  case "$1" in
    --fresh) props+=(-Ddevice.fresh=true) ;;
    --state) props+=(-Ddevice.state="$2"); shift ;;
    --boot) props+=(-Ddevice.boot=true) ;;
    --no-backend) props+=(-Ddevice.backend=false) ;;
    --log) props+=(-Drobolectric.logging=stdout) ;;
    --no-build) build=0 ;;
    --qualifiers) props+=(-Ddevice.qualifiers="$2"); shift ;;
    --ask) props+=(-Ddevice.ask=true) ;;
    --owner) props+=(-Ddevice.owner=true) ;;
    -h|--help) sed -n '2,16p' "$0"; exit 0 ;;
    *) echo "unknown option $1 (see --help)" >&2; exit 2 ;;
  esac
  shift
done
mvnopts=(-q); [ -n "${BUILD_DIR:-}" ] && mvnopts+=(-Dbuild.dir="$BUILD")
mkdir -p "$BUILD/device"
# Every run holds a shared lock on build.lock while it runs; building needs it exclusively, so a second radio does not
# rebuild the classes under a running one (it uses that build).
exec 9>"$BUILD/device/build.lock"
if [ "$build" = 1 ]; then
  if flock -n -x 9; then
    echo "[run.sh] building (mvn ${mvnopts[*]} test-compile) ..." >&2
    mvn "${mvnopts[@]}" test-compile >&2
  else
    echo "[run.sh] another radio is running: using its build" >&2
  fi
fi
flock -s 9
cp_file="$(cd "$BUILD/device" && pwd)/classpath.txt"
if [ ! -s "$cp_file" ] || [ pom.xml -nt "$cp_file" ]; then
  mvn "${mvnopts[@]}" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp_file" >&2
fi
# the same system properties as surefire's argLine (pom.xml), plus the backend stand-in's key store
exec java -Xmx3g -XX:+UseParallelGC \
  -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$BUILD/tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dbackend.keystore="$BUILD/tls/server.p12" -Ddevice.home="$BUILD/device" \
  "${props[@]}" \
  -cp "$BUILD/test-classes:$BUILD/classes:$(cat "$cp_file")" stubs.device.DeviceRunKt
