#!/usr/bin/env bash
# Starts what the tests and the example host need on this machine: PostgreSQL on
# 127.0.0.1:5432 with the role and database "rebana", and S3Proxy (an in-memory S3 server) on
# 127.0.0.1:9000. Used by .ci/run and by the README's start.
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

# S3Proxy from Maven Central, keeping its objects in memory, with the keys of the S3 settings.
s3proxy_dir="$(cd "$(dirname "$0")/.." && pwd)/.services"
s3proxy_jar="$s3proxy_dir/s3proxy-2.6.0-jar-with-dependencies.jar"
if ! (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null; then
    if [ ! -f "$s3proxy_jar" ]; then
        mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies \
            -DoutputDirectory="$s3proxy_dir"
    fi
    cat > "$s3proxy_dir/s3proxy.properties" <<PROPS
s3proxy.endpoint=http://127.0.0.1:9000
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=rebana
s3proxy.credential=rebana-secret
jclouds.provider=transient
jclouds.identity=rebana
jclouds.credential=rebana-secret
PROPS
    nohup java -jar "$s3proxy_jar" --properties "$s3proxy_dir/s3proxy.properties" \
        > "$s3proxy_dir/s3proxy.log" 2>&1 &
    for _ in $(seq 1 60); do
        (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null && break
        sleep 1
    done
fi
echo "S3Proxy ready on 127.0.0.1:9000 (access key rebana, secret rebana-secret)"
