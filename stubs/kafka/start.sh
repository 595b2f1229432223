#!/usr/bin/env bash
# Starts the real Kafka broker (kafka_2.13 from Maven Central, see pom.xml) as a single KRaft node
# on localhost:9092, with a fresh data folder each time.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf data
CP="$(cat target/classpath.txt)"
OPTS=(-Dlog4j.configuration=file:log4j.properties)
java "${OPTS[@]}" -cp "$CP" kafka.tools.StorageTool format -t "$(java "${OPTS[@]}" -cp "$CP" kafka.tools.StorageTool random-uuid)" -c server.properties
exec java "${OPTS[@]}" -cp "$CP" kafka.Kafka server.properties
