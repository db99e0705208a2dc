#!/usr/bin/env bash
# Starts what the tests and the example host need on this machine: PostgreSQL on
# 127.0.0.1:5432 with the role and database "rebana". Used by .ci/run and by the README's start.
set -euo pipefail

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi

version=$(ls /etc/postgresql | sort -V | tail -1)
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$version" main start
fi
for _ in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
done

# Runs one SQL statement as the postgres superuser (over the local socket when root).
run_sql() {
    if [ "$(id -u)" -eq 0 ]; then
        su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""
    else
        psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -qtAc "$1"
    fi
}
if [ "$(run_sql "select 1 from pg_roles where rolname = 'rebana'")" != "1" ]; then
    run_sql "create role rebana login password 'rebana'"
fi
if [ "$(run_sql "select 1 from pg_database where datname = 'rebana'")" != "1" ]; then
    run_sql "create database rebana owner rebana"
fi
echo "PostgreSQL ready on 127.0.0.1:5432 (database rebana)"
