#!/bin/sh
# Starts a Siemens build (003 or 004) in MicroEmulator as a Siemens phone:
#   siemens/start.sh 003 [jad]   (after the README's build command: mvn -q package -DskipTests)
# jad defaults to siemens/<build>.jad (app property fontpath); siemens/<build>-storage.jad adds the
# app property storage (a phone with a storage card, OSVersion 56).
# The phone's file system (com.siemens.mp.io.File, storage.ByteSearch) is the folder $SIEMENS_FS
# (default /tmp/siemens-fs): drive a:\ (the MIDlet's own folder) is $SIEMENS_FS/a, the storage
# card 4:\ is $SIEMENS_FS/4. Extra JVM options (e.g. -Dhttp.proxyHost=127.0.0.1
# -Dhttp.proxyPort=8079 for the search-site stand-in, -Dcom.siemens.mp.io.File.space=BYTES for a
# small phone) go in $SIEMENS_OPTS.
BUILD=${1:-003}
JAD=${2:-siemens/$BUILD.jad}
cd "$(dirname "$0")/.." || exit 1
FS=${SIEMENS_FS:-/tmp/siemens-fs}
mkdir -p "$FS/a" "$FS/4"
exec java -Dfile.encoding=ISO-8859-1 -Dcom.siemens.OSVersion=56 -Dcom.siemens.mp.io.File.root="$FS" $SIEMENS_OPTS \
  -cp ".:${BUILD}_unnamed/target/lib/*:${BUILD}_unnamed/target/reader-siemens-${BUILD}-1.0.jar" \
  org.microemu.app.Main --usesystemclassloader --device siemens/device.xml --propertiesjad $JAD unnamed.MIDlet1
