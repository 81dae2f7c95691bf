#!/usr/bin/env bash
# Starts ExtGPS in MicroEmulator's window, as a phone user starts it: the launcher lists the suite
# (target/ExtGPS.jad); pick Acme ExtGPS there. BlueCove's emulated Bluetooth stack runs in this
# JVM, which holds the emulator's registry (port 8090) for clients in other JVMs. Records stay in
# ~/.microemulator/ across starts.
# Settings, from the environment:
#   EXTGPS_COMMPORTS  the phone's port list, microedition.commports (default: none, e.g. "USB2")
#   EXTGPS_NMEA       the NMEA log that the GPS stand-in replays (default: stubs/sample.nmea)
#   EXTGPS_USB2, EXTGPS_USB1  the file or device behind comm:USB2 / comm:USB1 (default: none)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
exec java -cp "$(cat target/classpath.txt):target/ExtGPS-stubs.jar" \
    -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
    -Dmicroedition.commports="${EXTGPS_COMMPORTS:-}" \
    -Dextgps.nmea="${EXTGPS_NMEA:-$PWD/stubs/sample.nmea}" \
    -Dextgps.comm.USB2="${EXTGPS_USB2:-}" -Dextgps.comm.USB1="${EXTGPS_USB1:-}" \
    org.microemu.app.Main --logCallLocation false target/ExtGPS.jad
