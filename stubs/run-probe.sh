#!/usr/bin/env bash
# Runs the probe stand-in (ProbeStandIn.java) against the server's configuration and
# database, while the server is stopped. Build first (mvn install at the root).
# Usage: stubs/run-probe.sh [measurements.xml [topic]]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/../valnelio"
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -Djava.awt.headless=true -cp "target/classes:$(cat target/cp.txt)" \
  "$here/ProbeStandIn.java" "${1:-$here/measurements.xml}" "${2:-measurements}"
