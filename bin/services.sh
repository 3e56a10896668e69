#!/bin/bash
# Starts the outside services that the program talks to, each on this machine; called by bin/start.sh and .ci/run.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
# the groupware's account photos and account last-modified time (itsukushima/baseUrl of hibiki.xml): a stand-in on
# port 9380 that reads the account tables of database hibiki with the MariaDB driver
[ -f target/services/mariadb-java-client-2.7.12.jar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
	-Dartifact=org.mariadb.jdbc:mariadb-java-client:2.7.12 -DoutputDirectory=target/services
nohup java -cp target/services/mariadb-java-client-2.7.12.jar stubs/src/groupware/java/InfoCardImageServer.java 9380 target/photos \
	> target/info-card-image.log 2>&1 &
# mail, chat and web-hook receivers (ports 9100-9199), each left running if already up.
# SMTP 9125 (IMAP 9143 to read what was delivered): GreenMail standalone from Maven Central.
if ! (exec 3<>/dev/tcp/127.0.0.1/9125) 2>/dev/null; then
	[ -f target/services/greenmail-standalone-1.6.15.jar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
		-Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/services
	nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=9125 -Dgreenmail.imap.hostname=127.0.0.1 \
		-Dgreenmail.imap.port=9143 -Dgreenmail.auth.disabled -jar target/services/greenmail-standalone-1.6.15.jar \
		> target/greenmail.log 2>&1 &
fi
# chat (stubs/src/services/ChatServer.java) on 9180, web-hook receiver (stubs/src/services/WebHookReceiver.java) on 9190
if ! (exec 3<>/dev/tcp/127.0.0.1/9180) 2>/dev/null; then
	nohup java stubs/src/services/ChatServer.java 9180 chat-token > target/chat.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/9190) 2>/dev/null; then
	nohup java stubs/src/services/WebHookReceiver.java 9190 > target/webhook.log 2>&1 &
fi
# full-text search server stand-in ("Luxor", stubs/luxor/LuxorServer.java, Lucene) on port 9200; index in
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
# cloud storage, Azurite (npm azurite, installed under target/azurite) with its blob service on
# localhost:10000 (WEB-INF/conf/azure.xml); data in target/azurite-data
if ! curl -s -o /dev/null http://localhost:10000/; then
	[ -x target/azurite/node_modules/.bin/azurite-blob ] || npm install --silent --no-audit --no-fund --prefix target/azurite azurite@3
	mkdir -p target/azurite-data
	nohup target/azurite/node_modules/.bin/azurite-blob --blobHost localhost --blobPort 10000 --location target/azurite-data \
		--skipApiVersionCheck --loose --disableTelemetry > target/azurite.log 2>&1 &
	echo $! > target/azurite.pid
	for i in $(seq 1 30); do curl -s -o /dev/null http://localhost:10000/ && break; sleep 1; done
fi
