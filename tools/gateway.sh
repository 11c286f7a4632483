#!/usr/bin/env bash
# Runs the gateway replacement (stubs/gateway) as its own process until stopped (Ctrl-C or kill):
# https://gateway.example served on 127.0.0.1:443 (port 443 needs root or CAP_NET_BIND_SERVICE). It writes
# target/gateway/hosts and target/gateway/truststore.p12 (what the app's JVM is pointed at) and prints its
# log, which also goes to target/gateway/gateway.log: the start reads the confirmation codes there.
# Builds first when needed (the same build as tools/start.sh).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
bash tools/start.sh --build
mkdir -p target/gateway
exec java -cp "target/test-classes:target/classes:$(cat target/start/classpath.txt)" \
  -Dgateway.dir=target/gateway stubs.gateway.GatewayServerKt > >(tee target/gateway/gateway.log) 2>&1
