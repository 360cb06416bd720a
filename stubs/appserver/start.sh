#!/bin/sh
# Stand-in for the app server: serves the activation codes (www/codes/<code>: first line = the app URL) and the
# app page (www/app/index.html) on 127.0.0.1:18080 (config.properties code.url), then runs the start example.
cd "$(dirname "$0")/../.." || exit 1
python3 -m http.server 18080 --bind 127.0.0.1 --directory stubs/appserver/www >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
sleep 1
mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false "$@"
