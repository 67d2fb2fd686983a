-- Schema version 106 of the product database (POSTGRESQL): the tables of the Hibernate mappings that Config lists.

CREATE SEQUENCE hibernate_sequence;

CREATE TABLE cru_oauth_consumer (
    cru_id INTEGER PRIMARY KEY
);

CREATE TABLE cru_oauth_sp_token (
    cru_id INTEGER PRIMARY KEY
);

CREATE TABLE cru_user (
    cru_user_id INTEGER PRIMARY KEY,
    cru_user_name VARCHAR(255) NOT NULL UNIQUE,
    cru_crucible_enabled BOOLEAN,
    cru_failed_logins BIGINT,
    cru_profile_id INTEGER,
    cru_crowd_user_id BIGINT
);

CREATE TABLE cru_user_profile (
    cru_id INTEGER PRIMARY KEY,
    cru_timezone VARCHAR(64),
    cru_email_format INTEGER
);

CREATE TABLE cru_version (
    cru_version_id INTEGER PRIMARY KEY,
    cru_version INTEGER
);

CREATE TABLE fe_committer_user_mapping (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_star (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_recently_visited (
    fe_id INTEGER PRIMARY KEY,
    fe_user_id INTEGER,
    fe_type VARCHAR(32),
    fe_entity_id VARCHAR(255)
);

CREATE TABLE fe_content_root (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_changeset_comment (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_user_rep_property (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_rep_property (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE fe_watch (
    fe_id BIGINT PRIMARY KEY,
    fe_user_id INTEGER,
    fe_rep VARCHAR(255),
    fe_path VARCHAR(1000),
    fe_constraint VARCHAR(255),
    fe_watch_key VARCHAR(1500),
    fe_last_checked BIGINT,
    fe_last_rev_sent VARCHAR(255),
    fe_last_csn BIGINT
);

CREATE TABLE fe_commit_notification (
    fe_id INTEGER PRIMARY KEY
);

CREATE TABLE cru_login_cookie (
    cru_id INTEGER PRIMARY KEY,
    cru_user_id INTEGER,
    cru_login_id VARCHAR(255)
);

CREATE TABLE cru_user_setting (
    cru_id INTEGER PRIMARY KEY
);

CREATE TABLE cru_global_permission (
    cru_id INTEGER PRIMARY KEY,
    cru_group VARCHAR(255),
    cru_fisheye_user BOOLEAN,
    cru_crucible_user BOOLEAN
);

CREATE TABLE cru_global_user_permission (
    cru_id INTEGER PRIMARY KEY
);

CREATE TABLE cwd_membership (
    id BIGINT PRIMARY KEY,
    parent_id BIGINT,
    child_id BIGINT,
    membership_type VARCHAR(32),
    group_type VARCHAR(32),
    parent_name VARCHAR(255),
    lower_parent_name VARCHAR(255),
    child_name VARCHAR(255),
    lower_child_name VARCHAR(255),
    directory_id BIGINT
);

CREATE TABLE cwd_group (
    id BIGINT PRIMARY KEY,
    group_name VARCHAR(255),
    lower_group_name VARCHAR(255),
    directory_id BIGINT
);

CREATE TABLE cwd_directory (
    id BIGINT PRIMARY KEY,
    directory_name VARCHAR(255)
);

CREATE TABLE cwd_user (
    id BIGINT PRIMARY KEY,
    user_name VARCHAR(255),
    directory_id BIGINT
);

CREATE TABLE cwd_application (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_application_alias (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_webhook (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_token (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_expirable_user_token (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_property (
    id BIGINT PRIMARY KEY
);

CREATE TABLE cwd_granted_perm (
    id BIGINT PRIMARY KEY
);

INSERT INTO cru_version (cru_version_id, cru_version) VALUES (1, 106);

-- ==== END OF THE FECRU AND FISHEYE TABLES (issue 3). The Crucible review-model tables follow. ====
