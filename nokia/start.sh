#!/bin/sh
# Starts the Nokia build (001) in MicroEmulator as a Nokia phone (its default device sends the Nokia key codes):
#   nokia/start.sh        (after: mvn -q package -DskipTests)
# The phone's record stores are kept by the stand-in phonestore.PhoneStore in $NOKIA_HOME/rms (default
# /tmp/nokia-phone); MicroEmulator's own settings go to $NOKIA_HOME/.microemulator, whose config2.xml selects
# that record store manager. Extra JVM options (e.g. -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8079 for the
# search-site stand-in, -Dphonestore.room=BYTES for a nearly full phone) go in $NOKIA_OPTS.
cd "$(dirname "$0")/.." || exit 1
PHONE=${NOKIA_HOME:-/tmp/nokia-phone}
mkdir -p "$PHONE/.microemulator"
[ -f "$PHONE/.microemulator/config2.xml" ] || cat > "$PHONE/.microemulator/config2.xml" <<XML
<config>
	<recordStoreManager class="phonestore.PhoneStore"/>
</config>
XML
exec java -Dfile.encoding=ISO-8859-1 -Duser.home="$PHONE" -Dphonestore.dir="$PHONE/rms" $NOKIA_OPTS \
  -cp "001_unnamed/target/lib/*:001_unnamed/target/reader-nokia-1.0.jar" org.microemu.app.Main unnamed.MIDlet1
