#!/bin/bash
# Starts the app's local stand-in servers (idempotent; run as root on Debian 12):
#   PostgreSQL 15 on 127.0.0.1:5432 (role and database "galrono"),
#   parse-server on http://127.0.0.1:1337/parse/ (parse.js), s3rver on http://127.0.0.1:4568 (s3.js).
# A server that already answers is left running. Logs and pid files in run/.
set -e
cd "$(dirname "$0")"
DIR=$(pwd)
mkdir -p run

# Debian packages: PostgreSQL, plus aapt/framework-res/fonts for the Android build.
PKGS="postgresql aapt android-framework-res fonts-dejavu-core"
if ! dpkg -s $PKGS >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y $PKGS
fi

# PostgreSQL 15: cluster, role, database.
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start
psql_pg() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(psql_pg "select 1 from pg_roles where rolname='galrono'")" = 1 ] \
  || psql_pg "create role galrono login superuser password 'galrono'"
[ "$(psql_pg "select 1 from pg_database where datname='galrono'")" = 1 ] \
  || psql_pg "create database galrono owner galrono"

# Node packages (pinned in package.json / package-lock.json).
if [ ! -d node_modules/parse-server ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi
fi

# start NAME URL: run NAME.js in the background unless URL already answers, then wait for it.
start() {
  local name=$1 url=$2
  if ! curl -sf -o /dev/null "$url"; then
    # a pid file left from an earlier run: stop that process only if it is still ours
    if [ -f "run/$name.pid" ] && grep -qs "$name.js" "/proc/$(cat "run/$name.pid")/cmdline"; then
      kill "$(cat "run/$name.pid")"; sleep 1
    fi
    nohup node "$DIR/$name.js" >>"run/$name.log" 2>&1 </dev/null &
    echo $! >"run/$name.pid"
  fi
  for _ in $(seq 1 60); do
    curl -sf -o /dev/null "$url" && return 0
    sleep 1
  done
  echo "$name did not answer at $url; see $DIR/run/$name.log" >&2
  tail -20 "run/$name.log" >&2
  return 1
}
start parse http://127.0.0.1:1337/parse/health
start s3 http://127.0.0.1:4568/

# Seed data (created only when missing): versions, date ideas, sticker packages and images.
node "$DIR/seed.js"

echo "PostgreSQL:    postgres://galrono:galrono@127.0.0.1:5432/galrono"
echo "parse-server:  http://127.0.0.1:1337/parse/ (logs $DIR/run/parse.log)"
echo "s3rver:        http://127.0.0.1:4568/ (logs $DIR/run/s3.log)"
