#!/bin/bash
# Brings up the program's database: installs MariaDB if missing, starts it, creates the database `hibiki` and its
# user (hibiki/hibiki), and loads the stand-in groupware tables with their seeded accounts.
set -e
cd "$(dirname "$0")/.."
if ! command -v mysqld >/dev/null 2>&1 && ! [ -x /usr/sbin/mariadbd ]; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# the code's SQL and Quartz spell table names in both cases; its transactions expect read-committed isolation
# (a new row's id is taken on a second connection while the first holds its transaction)
CNF='[mysqld]\nlower_case_table_names=1\ntransaction-isolation=READ-COMMITTED\n'
if [ "$(printf "$CNF")" != "$(cat /etc/mysql/mariadb.conf.d/99-hibiki.cnf 2>/dev/null)" ]; then
	mkdir -p /etc/mysql/mariadb.conf.d
	printf "$CNF" > /etc/mysql/mariadb.conf.d/99-hibiki.cnf
	mysqladmin -uroot shutdown >/dev/null 2>&1 && sleep 2 || true
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || service mysql start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
-- three-byte utf8, as the code assumes (it replaces four-byte characters before storing them)
CREATE DATABASE IF NOT EXISTS hibiki CHARACTER SET utf8 COLLATE utf8_bin;
ALTER DATABASE hibiki CHARACTER SET utf8 COLLATE utf8_bin;
CREATE USER IF NOT EXISTS 'hibiki'@'localhost' IDENTIFIED BY 'hibiki';
CREATE USER IF NOT EXISTS 'hibiki'@'127.0.0.1' IDENTIFIED BY 'hibiki';
GRANT ALL PRIVILEGES ON hibiki.* TO 'hibiki'@'localhost';
GRANT ALL PRIVILEGES ON hibiki.* TO 'hibiki'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
for f in fenritia/src/main/resources/sql/*.sql; do
	[ -f "$f" ] && mysql -uhibiki -phibiki hibiki < "$f"
done
echo "database hibiki is up"
