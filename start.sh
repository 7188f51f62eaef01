#!/bin/bash
# Builds the client, starts the stand-in chat server (stubs/, port 110) in the background and the MIDlet
# in MicroEmulator's window. Closing the window (or Ctrl+C) stops both.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" standin.ChatServer &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" org.microemu.app.Main \
	--device org/microemu/device/large/device.xml --impl org.microemu.cldc.file.FileSystem \
	com.belvivik.app.Application "$@"
