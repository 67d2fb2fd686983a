-- Drops schema version 106 (MYSQL).

SET FOREIGN_KEY_CHECKS=0;
DROP TABLE cru_oauth_consumer;
DROP TABLE cru_oauth_sp_token;
DROP TABLE cru_user;
DROP TABLE cru_user_profile;
DROP TABLE cru_version;
DROP TABLE fe_committer_user_mapping;
DROP TABLE fe_star;
DROP TABLE fe_recently_visited;
DROP TABLE fe_content_root;
DROP TABLE fe_changeset_comment;
DROP TABLE fe_user_rep_property;
DROP TABLE fe_rep_property;
DROP TABLE fe_watch;
DROP TABLE fe_commit_notification;
DROP TABLE cru_login_cookie;
DROP TABLE cru_user_setting;
DROP TABLE cru_global_permission;
DROP TABLE cru_global_user_permission;
DROP TABLE cwd_membership;
DROP TABLE cwd_group;
DROP TABLE cwd_directory;
DROP TABLE cwd_user;
DROP TABLE cwd_application;
DROP TABLE cwd_application_alias;
DROP TABLE cwd_webhook;
DROP TABLE cwd_token;
DROP TABLE cwd_expirable_user_token;
DROP TABLE cwd_property;
DROP TABLE cwd_granted_perm;

-- ==== END OF THE FECRU AND FISHEYE TABLES (issue 3). The Crucible review-model tables follow. ====
