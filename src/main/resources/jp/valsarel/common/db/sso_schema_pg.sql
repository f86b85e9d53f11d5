-- SSOデータベースのスキーマ (PostgreSQL)
-- 各テーブルは DefaultModel の列(enable, regist_uid, update_uid, last_update, verify_startdate, verify_enddate)を持つ。

create sequence m_context_context_code_seq;

create sequence t_log_seq;

-- 設定
create table m_setting (
	name varchar(128) not null,
	value text,
	display text,
	mode varchar(16),
	parent varchar(128),
	modify varchar(32),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (name)
);

-- ポータルの設定
create table m_portal_setting (
	name varchar(128) not null,
	value text,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (name)
);

-- ユーザ
create table m_user (
	user_id varchar(128) not null,
	user_name varchar(255),
	passwd varchar(128),
	user_type varchar(32),
	modification_value text,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (user_id)
);

-- ユーザの拡張項目
create table m_user_ext (
	user_id varchar(128) not null,
	field_name varchar(128) not null,
	field_value text,
	field_modify varchar(64),
	field_display varchar(255),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (user_id, field_name)
);

-- コンテキスト
create table m_context (
	context_code bigint not null default nextval('m_context_context_code_seq'),
	context_name varchar(255),
	context_type varchar(32),
	owner_user_id varchar(128),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (context_code)
);

-- コンテキストの所属ユーザ
create table m_context_user (
	user_id varchar(128) not null,
	context_code bigint not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (user_id, context_code)
);

-- コンテキストのブリッジ(context_code を parent_context_code に含める)
create table m_context_bridge (
	context_code bigint not null,
	parent_context_code bigint not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (context_code, parent_context_code)
);

-- 拡張項目へのアクセスを許可したユーザ
create table m_access_user (
	user_id varchar(128) not null,
	verify_user_id varchar(128) not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (user_id, verify_user_id)
);

-- 拡張項目へのアクセスを許可したコンテキスト
create table m_access_context (
	user_id varchar(128) not null,
	verify_context_code bigint not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (user_id, verify_context_code)
);

-- サイト
create table m_site (
	site_id bigserial not null,
	site_protocol varchar(16) not null default 'http',
	site_host varchar(255),
	site_port integer not null default -1,
	site_path text,
	site_priority integer not null default 0,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (site_id)
);

-- サイトのパラメータ
create table m_site_param (
	site_id bigint not null,
	field_name varchar(255) not null,
	field_value text,
	field_type varchar(32) not null,
	field_modify varchar(64),
	field_display varchar(255),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (site_id, field_type, field_name)
);

-- 外部サーバとの連携
create table m_tieup (
	tieup_code bigserial not null,
	tieup_type varchar(32),
	tieup_server text,
	tieup_use varchar(32),
	tieup_modify text,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (tieup_code)
);

-- 認証ルール
create table m_auth (
	auth_id bigserial not null,
	auth_name varchar(255),
	auth_type varchar(32) not null,
	auth_use varchar(32) not null default 'redirect',
	trigger_site_id bigint,
	valid_site_id bigint not null,
	failer_site_id bigint,
	tieup_code bigint,
	valid_ticket varchar(1) not null default 'f',
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (auth_id)
);

-- 認証ルールの拡張項目
create table m_auth_ext (
	auth_id bigint not null,
	field_name varchar(128) not null,
	field_value text,
	field_modify varchar(64),
	field_display varchar(255),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (auth_id, field_name)
);

-- 認証ルールの通知サイト
create table m_auth_inform (
	auth_id bigint not null,
	site_id bigint not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (auth_id, site_id)
);

-- 認証ルールを許可するコンテキスト
create table m_auth_context (
	auth_id bigint not null,
	context_code bigint not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (auth_id, context_code)
);

-- 認証ルールを許可するユーザ
create table m_auth_user (
	auth_id bigint not null,
	user_id varchar(128) not null,
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (auth_id, user_id)
);

-- 認証ログ
create table t_log (
	seq bigint not null default nextval('t_log_seq'),
	log_date timestamp,
	log_level varchar(16),
	act varchar(255),
	act_ms integer,
	auth_type varchar(32),
	auth_use varchar(32),
	auth_user_id varchar(128),
	client_ip varchar(64),
	trigger_method varchar(16),
	trigger_url text,
	valid_url text,
	cause text,
	session varchar(255),
	enable varchar(1) not null default 't',
	regist_uid varchar(128),
	update_uid varchar(128),
	last_update timestamp default current_timestamp,
	verify_startdate timestamp default current_timestamp,
	verify_enddate timestamp default (current_timestamp + interval '100 years'),
	primary key (seq)
);

create index t_log_log_date_idx on t_log (log_date);

create index m_context_user_context_code_idx on m_context_user (context_code);

create index m_context_bridge_parent_idx on m_context_bridge (parent_context_code);

-- 有効な認証ルールと、その接続元サイトのパス・優先度(接続元・接続先サイトとも有効なもの)
create view v_auth_verify as
select a.auth_id, a.auth_name, a.auth_type, a.auth_use, a.trigger_site_id, a.valid_site_id, a.failer_site_id,
	a.tieup_code, a.valid_ticket, t.site_path, t.site_priority
from m_auth a
join m_site t on (a.trigger_site_id=t.site_id)
join m_site v on (a.valid_site_id=v.site_id)
where a.enable='t' and (a.verify_startdate is null or a.verify_startdate<=current_timestamp) and (a.verify_enddate is null or a.verify_enddate>=current_timestamp)
	and t.enable='t' and (t.verify_startdate is null or t.verify_startdate<=current_timestamp) and (t.verify_enddate is null or t.verify_enddate>=current_timestamp)
	and v.enable='t' and (v.verify_startdate is null or v.verify_startdate<=current_timestamp) and (v.verify_enddate is null or v.verify_enddate>=current_timestamp);

-- 認証ルールのコンテキスト、またはそのコンテキストにブリッジされたコンテキストに所属する有効なユーザ
create view v_auth_context_verify as
select ac.auth_id, u.user_id, u.passwd
from m_auth_context ac
join m_context c on (ac.context_code=c.context_code)
join m_context_user cu on (c.context_code=cu.context_code)
join m_user u on (cu.user_id=u.user_id)
where ac.enable='t' and (ac.verify_startdate is null or ac.verify_startdate<=current_timestamp) and (ac.verify_enddate is null or ac.verify_enddate>=current_timestamp)
	and c.enable='t' and (c.verify_startdate is null or c.verify_startdate<=current_timestamp) and (c.verify_enddate is null or c.verify_enddate>=current_timestamp)
	and cu.enable='t' and (cu.verify_startdate is null or cu.verify_startdate<=current_timestamp) and (cu.verify_enddate is null or cu.verify_enddate>=current_timestamp)
	and u.enable='t' and (u.verify_startdate is null or u.verify_startdate<=current_timestamp) and (u.verify_enddate is null or u.verify_enddate>=current_timestamp)
union
select ac.auth_id, u.user_id, u.passwd
from m_auth_context ac
join m_context p on (ac.context_code=p.context_code)
join m_context_bridge b on (p.context_code=b.parent_context_code)
join m_context c on (b.context_code=c.context_code)
join m_context_user cu on (c.context_code=cu.context_code)
join m_user u on (cu.user_id=u.user_id)
where ac.enable='t' and (ac.verify_startdate is null or ac.verify_startdate<=current_timestamp) and (ac.verify_enddate is null or ac.verify_enddate>=current_timestamp)
	and p.enable='t' and (p.verify_startdate is null or p.verify_startdate<=current_timestamp) and (p.verify_enddate is null or p.verify_enddate>=current_timestamp)
	and b.enable='t' and (b.verify_startdate is null or b.verify_startdate<=current_timestamp) and (b.verify_enddate is null or b.verify_enddate>=current_timestamp)
	and c.enable='t' and (c.verify_startdate is null or c.verify_startdate<=current_timestamp) and (c.verify_enddate is null or c.verify_enddate>=current_timestamp)
	and cu.enable='t' and (cu.verify_startdate is null or cu.verify_startdate<=current_timestamp) and (cu.verify_enddate is null or cu.verify_enddate>=current_timestamp)
	and u.enable='t' and (u.verify_startdate is null or u.verify_startdate<=current_timestamp) and (u.verify_enddate is null or u.verify_enddate>=current_timestamp);

-- 認証ルールに直接許可された有効なユーザ
create view v_auth_user_verify as
select au.auth_id, u.user_id, u.passwd
from m_auth_user au
join m_user u on (au.user_id=u.user_id)
where au.enable='t' and (au.verify_startdate is null or au.verify_startdate<=current_timestamp) and (au.verify_enddate is null or au.verify_enddate>=current_timestamp)
	and u.enable='t' and (u.verify_startdate is null or u.verify_startdate<=current_timestamp) and (u.verify_enddate is null or u.verify_enddate>=current_timestamp);
