#!/bin/bash
# Starts the whole program on this machine: the database (bin/db.sh), then a Tomcat 9 from Maven Central under
# target/, with the web application built and deployed as /hibiki. Log: target/apache-tomcat-9.0.98/logs/catalina.out
set -e
cd "$(dirname "$0")/.."
bash bin/db.sh
bash bin/services.sh
mvn -B -q -DskipTests package
TOMCAT=target/apache-tomcat-9.0.98
if [ ! -d "$TOMCAT" ]; then
	mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
		-Dartifact=org.apache.tomcat:tomcat:9.0.98:zip -DoutputDirectory=target
	chmod +x "$TOMCAT"/bin/*.sh
fi
"$TOMCAT"/bin/shutdown.sh >/dev/null 2>&1 && sleep 3 || true
rm -rf "$TOMCAT"/webapps/hibiki "$TOMCAT"/webapps/hibiki.war
mkdir -p "$TOMCAT"/webapps/hibiki
(cd "$TOMCAT"/webapps/hibiki && jar xf "$OLDPWD"/fenritia/target/fenritia.war)
# the web application and the command-line tool read hibiki.xml from the deployed conf directory
echo "hibiki.conf=$PWD/$TOMCAT/webapps/hibiki/WEB-INF/conf/hibiki.xml" > "$TOMCAT"/webapps/hibiki/WEB-INF/classes/hibiki.properties
export CATALINA_OPTS="--add-exports java.sql.rowset/com.sun.rowset=ALL-UNNAMED $CATALINA_OPTS"
# the Quartz scheduler is exported over RMI (DeleteJob) with stubs that point at this machine
export CATALINA_OPTS="-Djava.rmi.server.hostname=localhost $CATALINA_OPTS"
"$TOMCAT"/bin/startup.sh
echo "started: http://localhost:8080/hibiki/ (log: $TOMCAT/logs/catalina.out)"
