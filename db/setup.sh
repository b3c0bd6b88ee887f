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
# portal.smhi2.convert_db logs in to its database smhi_shark_old as jdoe without a password
hba=$(runuser -u postgres -- psql -tAc 'SHOW hba_file')
grep -q smhi_shark_old "$hba" || { sed -i '1i host smhi_shark_old jdoe 127.0.0.1/32 trust\nhost smhi_shark_old jdoe ::1/128 trust' "$hba"
    pg_ctlcluster "$version" main reload; }
for f in src/main/resources/sql/*.sql; do
    runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -d postgres < "$f"
done
# the legacy SMHI node's H2 database, where portal.smhi.getDasStations opens it
mkdir -p /usr/local/databases/dbSMHI
mvn -B -q exec:java -Dexec.mainClass=org.h2.tools.RunScript -Dexec.args="-url jdbc:h2:/usr/local/databases/dbSMHI/shark -user sa -script src/main/resources/sql/h2/shark.sql"
