#!/usr/bin/env bash
# Starts the game in the emulator's window, beside the score server stand-in on 127.0.0.1, and
# stops the stand-in when the emulator closes. SCORE_PORT sets the stand-in's port.
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-18080}
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp target/classes ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
# The proxy setting sends ScoreScreen's requests for the phone's WAP proxy to the stand-in.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dsms.gateway="http://127.0.0.1:$port/sms" \
	-cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main \
	--resizableDevice 240 320 --appclasspath target/classes ExampleMIDlet
