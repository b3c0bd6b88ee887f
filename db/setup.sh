#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it and loads every
# src/main/resources/sql/*.sql as the postgres superuser. Each file drops and rebuilds its own
# database and roles, so running this twice does no harm.
set -eu
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
for f in src/main/resources/sql/*.sql; do
    runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -d postgres < "$f"
done
