#!/bin/bash
# Builds the client, starts the stand-in chat server (stubs/, port 110) in the background and the MIDlet
# in MicroEmulator's window. Closing the window (or Ctrl+C) stops both.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
# The phone's file system is MicroEmulator's JSR-75 one, ~/.microemulator/filesystem (roots c/ and e/); unless
# it has e/photos/ already, that folder gets the picture from stubs/filesystem, for the photo upload.
FS="$HOME/.microemulator/filesystem"
if [ ! -e "$FS/e/photos" ]; then mkdir -p "$FS/c" && cp -r stubs/filesystem/. "$FS/"; fi
java -cp "$CP" standin.ChatServer &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" org.microemu.app.Main \
	--device org/microemu/device/large/device.xml --impl org.microemu.cldc.file.FileSystem \
	com.belvivik.app.Application "$@"
