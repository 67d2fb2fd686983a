-- Schema version 106 of the product database (MYSQL): the tables of the Hibernate mappings that Config lists.

CREATE TABLE cru_oauth_consumer (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cru_oauth_sp_token (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cru_user (
    cru_user_id INTEGER AUTO_INCREMENT PRIMARY KEY,
    cru_user_name VARCHAR(255) NOT NULL UNIQUE,
    cru_crucible_enabled BOOLEAN,
    cru_failed_logins BIGINT,
    cru_profile_id INTEGER,
    cru_crowd_user_id BIGINT
) ENGINE=InnoDB;

CREATE TABLE cru_user_profile (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY,
    cru_timezone VARCHAR(64),
    cru_email_format INTEGER
) ENGINE=InnoDB;

CREATE TABLE cru_version (
    cru_version_id INTEGER PRIMARY KEY,
    cru_version INTEGER
) ENGINE=InnoDB;

CREATE TABLE fe_committer_user_mapping (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_star (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_recently_visited (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY,
    fe_user_id INTEGER,
    fe_type VARCHAR(32),
    fe_entity_id VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE fe_content_root (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_changeset_comment (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_user_rep_property (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_rep_property (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE fe_watch (
    fe_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fe_user_id INTEGER,
    fe_rep VARCHAR(255),
    fe_path VARCHAR(1000),
    fe_constraint VARCHAR(255),
    fe_watch_key VARCHAR(1500),
    fe_last_checked BIGINT,
    fe_last_rev_sent VARCHAR(255),
    fe_last_csn BIGINT
) ENGINE=InnoDB;

CREATE TABLE fe_commit_notification (
    fe_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cru_login_cookie (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY,
    cru_user_id INTEGER,
    cru_login_id VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE cru_user_setting (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cru_global_permission (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY,
    cru_group VARCHAR(255),
    cru_fisheye_user BOOLEAN,
    cru_crucible_user BOOLEAN
) ENGINE=InnoDB;

CREATE TABLE cru_global_user_permission (
    cru_id INTEGER AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_membership (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT,
    child_id BIGINT,
    membership_type VARCHAR(32),
    group_type VARCHAR(32),
    parent_name VARCHAR(255),
    lower_parent_name VARCHAR(255),
    child_name VARCHAR(255),
    lower_child_name VARCHAR(255),
    directory_id BIGINT
) ENGINE=InnoDB;

CREATE TABLE cwd_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_name VARCHAR(255),
    lower_group_name VARCHAR(255),
    directory_id BIGINT
) ENGINE=InnoDB;

CREATE TABLE cwd_directory (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    directory_name VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE cwd_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(255),
    directory_id BIGINT
) ENGINE=InnoDB;

CREATE TABLE cwd_application (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_application_alias (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_webhook (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_token (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_expirable_user_token (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_property (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE cwd_granted_perm (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

INSERT INTO cru_version (cru_version_id, cru_version) VALUES (1, 106);

-- ==== END OF THE FECRU AND FISHEYE TABLES (issue 3). The Crucible review-model tables follow. ====
