#!/bin/bash
# Starts the outside services that the program talks to, each on this machine; called by bin/start.sh and .ci/run.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
