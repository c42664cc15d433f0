#!/bin/sh
# Starts the back-end stand-in: sh stubs/server/run.sh [port]   (run from the project root)
set -e
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/server.cp -Dmdep.includeScope=test
exec java -Djava.awt.headless=true -cp "target/test-classes:target/classes:$(cat target/server.cp)" com.valteza.server.BackendServer "${1:-8080}"
