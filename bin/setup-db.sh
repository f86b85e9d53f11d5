#!/bin/bash
# SSOデータベース(PostgreSQL)を作り直し、スキーマと初期データを読み込む。
# root で実行する。既存のデータベース nyx は削除される。
set -euo pipefail

DB_NAME=nyx
DB_USER=nyx
DB_PASS=nyx
DB_HOST=localhost
DB_PORT=5432

BASE_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
SQL_DIR="$BASE_DIR/src/main/resources/jp/valsarel/common/db"

as_postgres() {
	if command -v runuser >/dev/null 2>&1; then
		(cd / && runuser -u postgres -- "$@")
	else
		(cd / && su postgres -s /bin/bash -c "$(printf '%q ' "$@")")
	fi
}

pg_admin() {
	as_postgres psql -X -q -v ON_ERROR_STOP=1 -d postgres "$@"
}

for f in sso_schema_pg.sql sso_seed_pg.sql; do
	if [ ! -r "$SQL_DIR/$f" ]; then
		echo "not found: $SQL_DIR/$f" >&2
		exit 1
	fi
done

# ロール
if [ "$(pg_admin -Atc "select 1 from pg_roles where rolname='$DB_USER'")" != "1" ]; then
	pg_admin -c "create role $DB_USER login password '$DB_PASS'"
else
	pg_admin -c "alter role $DB_USER login password '$DB_PASS'"
fi

# データベース
pg_admin -c "drop database if exists $DB_NAME with (force)"
pg_admin -c "create database $DB_NAME owner $DB_USER encoding 'UTF8' template template0"

# スキーマと初期データ
export PGPASSWORD="$DB_PASS"
for f in sso_schema_pg.sql sso_seed_pg.sql; do
	echo "load $f"
	psql -X -q -h "$DB_HOST" -p "$DB_PORT" -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -f "$SQL_DIR/$f"
done

echo "database $DB_NAME is ready."
