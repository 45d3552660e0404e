#!/usr/bin/env bash
# Builds AlvoVio and the stand-in server, then starts the stand-in server with AlvoVio in run/.
# The MCP endpoint is then at http://127.0.0.1:8765/mcp; the token is in run/plugins/AlvoVio/config.yml.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
export JAVA_HOME
export PATH="$JAVA_HOME/bin:$PATH"
mvn -q -f stubs/pom.xml install -DskipTests
mvn -q package -DskipTests
mkdir -p run/plugins/AlvoVio
cp target/alvovio-1.0.0.jar run/plugins/
if [ ! -f run/plugins/AlvoVio/config.yml ]; then
  # First start: the bundled config with a freshly generated token.
  sed "s/^  # auth-token: .*/  auth-token: \"$(cat /proc/sys/kernel/random/uuid)\"/" \
    src/main/resources/config.yml > run/plugins/AlvoVio/config.yml
fi
cd run
exec java -jar ../stubs/target/alvovio-stubs-1.0.0.jar
