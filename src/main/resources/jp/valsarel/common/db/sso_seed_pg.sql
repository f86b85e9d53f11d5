-- SSOデータベースの初期データ (PostgreSQL)

set client_encoding = 'UTF8';

-- 設定のカテゴリ(mode=title)
insert into m_setting (name, value, display, mode, parent, modify, regist_uid, update_uid) values
	('kernel', '', 'カーネル', 'title', null, 'text', 'admin', 'admin'),
	('sso', '', 'SSOデータベース', 'title', null, 'text', 'admin', 'admin'),
	('ca', '', 'CAデータベース', 'title', null, 'text', 'admin', 'admin'),
	('app', '', 'アプリケーションデータベース', 'title', null, 'text', 'admin', 'admin');

-- カーネルの設定
insert into m_setting (name, value, display, mode, parent, modify, regist_uid, update_uid) values
	('kernel_admin_users', 'admin', '管理者のユーザID(カンマ区切り)', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_personal_admin_users', '', '個人情報の管理者のユーザID(カンマ区切り)', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_auth_realm', 'Nyx', 'BASIC認証のレルム', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_formauth_sessionname', 'nyx_formauth_user', 'フォーム認証のセッション属性名', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_formauth_uid', 'nyx_uid', 'フォーム認証のユーザIDのパラメータ名', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_formauth_upw', 'nyx_upw', 'フォーム認証のパスワードのパラメータ名', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_log_verbose', 'off', 'SQLの詳細出力(on/off)', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_log_max_day', '365', 'ログの保持日数', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_siteparam_pipemax', '4092', 'リクエストパラメータを読み込むContent-Lengthの上限', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_xmlrpc_access', '127.0.0.1,0:0:0:0:0:0:0:1,::1', 'XML-RPCの接続を許可するIPアドレス(カンマ区切り)', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_xmlrpc_url', 'http://localhost:8080/portal/xmlrpc', 'XML-RPCのURL', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_xmlrpc_connectiontimeout', '15000', 'XML-RPCの接続タイムアウト(ミリ秒)', 'rw', 'kernel', 'text', 'admin', 'admin'),
	('kernel_xmlrpc_retrytimeout', '15000', 'XML-RPCの再試行タイムアウト(ミリ秒)', 'rw', 'kernel', 'text', 'admin', 'admin');

-- SSOデータベースの設定
insert into m_setting (name, value, display, mode, parent, modify, regist_uid, update_uid) values
	('sso_jdbc_driver', 'org.postgresql.Driver', 'JDBCドライバ', 'rw', 'sso', 'text', 'admin', 'admin'),
	('sso_jdbc_url', 'jdbc:postgresql://localhost:5432/nyx', 'JDBC URL', 'rw', 'sso', 'text', 'admin', 'admin'),
	('sso_jdbc_user', 'nyx', 'ユーザ', 'rw', 'sso', 'text', 'admin', 'admin'),
	('sso_jdbc_pass', 'nyx', 'パスワード', 'rw', 'sso', 'text', 'admin', 'admin');

-- CAデータベースの設定
insert into m_setting (name, value, display, mode, parent, modify, regist_uid, update_uid) values
	('ca_jdbc_driver', 'org.postgresql.Driver', 'JDBCドライバ', 'rw', 'ca', 'text', 'admin', 'admin'),
	('ca_jdbc_url', 'jdbc:postgresql://localhost:5432/nyx', 'JDBC URL', 'rw', 'ca', 'text', 'admin', 'admin'),
	('ca_jdbc_user', 'nyx', 'ユーザ', 'rw', 'ca', 'text', 'admin', 'admin'),
	('ca_jdbc_pass', 'nyx', 'パスワード', 'rw', 'ca', 'text', 'admin', 'admin'),
	('ca_keystore_pass', 'changeit', 'キーストアのパスワード', 'rw', 'ca', 'text', 'admin', 'admin');

-- アプリケーションデータベースの設定
insert into m_setting (name, value, display, mode, parent, modify, regist_uid, update_uid) values
	('app_jdbc_driver', 'org.postgresql.Driver', 'JDBCドライバ', 'rw', 'app', 'text', 'admin', 'admin'),
	('app_jdbc_url', 'jdbc:postgresql://localhost:5432/nyx', 'JDBC URL', 'rw', 'app', 'text', 'admin', 'admin'),
	('app_jdbc_user', 'nyx', 'ユーザ', 'rw', 'app', 'text', 'admin', 'admin'),
	('app_jdbc_pass', 'nyx', 'パスワード', 'rw', 'app', 'text', 'admin', 'admin');

-- 管理者ユーザ(パスワードは admin のMD5)
insert into m_user (user_id, user_name, passwd, user_type, regist_uid, update_uid) values
	('admin', '管理者', '21232f297a57a5a743894a0e4a801fc3', 'normal', 'admin', 'admin');
