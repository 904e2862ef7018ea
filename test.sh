#!/usr/bin/env bash
# Installs MariaDB when absent, starts it, creates the database and user that
# rpc-config.properties names, applies schema.sql, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")"
RES=http-node/src/main/resources
prop() { sed -n "s/^$1=//p" "$RES/rpc-config.properties" | tr -d '\r'; }
DB_URL=$(prop jdbcUrl); DB_USER=$(prop jdbcUser); DB_PASSWORD=$(prop jdbcPassword)
DB_NAME=${DB_URL##*/}; DB_NAME=${DB_NAME%%\?*}

SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server
fi
if ! $SUDO mariadb -e "select 1" >/dev/null 2>&1; then
    $SUDO service mariadb start
fi
for i in $(seq 1 30); do $SUDO mariadb -e "select 1" >/dev/null 2>&1 && break; sleep 1; done

$SUDO mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
$SUDO mariadb "$DB_NAME" < "$RES/schema.sql"

mvn -B verify "$@"
