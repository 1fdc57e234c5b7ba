#!/bin/bash
# The start: builds the app if needed, then runs de.dallalio.MainActivity in Robolectric through the launcher
# de.dallalio.Start (among the tests), which starts the stand-in bank and the keystore stand-in and reads the
# host's, the page's and the user's commands from standard input (see README).
# BANK_ADDRESS: the loopback address the stand-in bank listens on (default 127.0.0.1).
set -e
cd "$(dirname "$0")/.."
a=${BANK_ADDRESS:-127.0.0.1}
mvn -B -ntp -q test-compile dependency:build-classpath -Dbank.address="$a" \
  -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
exec java -Xmx2g -Dbank.address="$a" -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/hosts \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" de.dallalio.Start
