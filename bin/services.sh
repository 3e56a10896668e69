#!/bin/bash
# Starts the outside services that the program talks to, each on this machine; called by bin/start.sh and .ci/run.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
# issue 10: full-text search server stand-in ("Luxor", stubs/luxor/LuxorServer.java, Lucene) on port 9200; index in
# target/luxor-index; calls back the web application at LUXOR_WEBAPP (the contextUrl of hibiki.xml)
if ! curl -s -o /dev/null http://localhost:9200/luxor/About; then
	if [ ! -d target/luxor-lib ]; then
		for a in org.apache.lucene:lucene-core:3.6.2 com.fasterxml.jackson.core:jackson-databind:2.13.5 \
			com.fasterxml.jackson.core:jackson-core:2.13.5 com.fasterxml.jackson.core:jackson-annotations:2.13.5; do
			mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=$a -DoutputDirectory=target/luxor-lib
		done
	fi
	mkdir -p target/luxor-index
	nohup java -cp "target/luxor-lib/*" stubs/luxor/LuxorServer.java 9200 target/luxor-index \
		"${LUXOR_WEBAPP:-http://localhost:8080/hibiki/}" luxor luxor > target/luxor.log 2>&1 &
	echo $! > target/luxor.pid
	for i in $(seq 1 30); do curl -s -o /dev/null http://localhost:9200/luxor/About && break; sleep 1; done
fi
# issue 10: cloud storage, Azurite (npm azurite, installed under target/azurite) with its blob service on
# localhost:10000 (WEB-INF/conf/azure.xml); data in target/azurite-data
if ! curl -s -o /dev/null http://localhost:10000/; then
	[ -x target/azurite/node_modules/.bin/azurite-blob ] || npm install --silent --no-audit --no-fund --prefix target/azurite azurite@3
	mkdir -p target/azurite-data
	nohup target/azurite/node_modules/.bin/azurite-blob --blobHost localhost --blobPort 10000 --location target/azurite-data \
		--skipApiVersionCheck --loose --disableTelemetry > target/azurite.log 2>&1 &
	echo $! > target/azurite.pid
	for i in $(seq 1 30); do curl -s -o /dev/null http://localhost:10000/ && break; sleep 1; done
fi
