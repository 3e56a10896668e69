#!/bin/bash
# Starts the outside services that the program talks to, each on this machine; called by bin/start.sh and .ci/run.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
# the groupware's account photos (itsukushima/baseUrl of hibiki.xml): a stand-in on port 9380
nohup java stubs/src/groupware/java/InfoCardImageServer.java 9380 target/photos > target/info-card-image.log 2>&1 &
