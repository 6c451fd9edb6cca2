#!/bin/sh
# Builds the MIDlet, starts the stand-in chat service and opens the MIDlet in MicroEmulator's
# window. Options (e.g. --no-socket) go to the stand-in service, whose console stays here.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" org.microemu.app.Main --appclassloader system \
    --rms file --propertiesjad stubs/messenger.jad MainMidlet &
APP=$!
trap 'kill $APP 2>/dev/null' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" ChatService "$@"
