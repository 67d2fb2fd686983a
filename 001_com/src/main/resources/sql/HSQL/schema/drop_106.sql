-- Drops schema version 106 (HSQL).

DROP TABLE cru_oauth_consumer CASCADE;
DROP TABLE cru_oauth_sp_token CASCADE;
DROP TABLE cru_user CASCADE;
DROP TABLE cru_user_profile CASCADE;
DROP TABLE cru_version CASCADE;
DROP TABLE fe_committer_user_mapping CASCADE;
DROP TABLE fe_star CASCADE;
DROP TABLE fe_recently_visited CASCADE;
DROP TABLE fe_content_root CASCADE;
DROP TABLE fe_changeset_comment CASCADE;
DROP TABLE fe_user_rep_property CASCADE;
DROP TABLE fe_rep_property CASCADE;
DROP TABLE fe_watch CASCADE;
DROP TABLE fe_commit_notification CASCADE;
DROP TABLE cru_login_cookie CASCADE;
DROP TABLE cru_user_setting CASCADE;
DROP TABLE cru_global_permission CASCADE;
DROP TABLE cru_global_user_permission CASCADE;
DROP TABLE cwd_membership CASCADE;
DROP TABLE cwd_group CASCADE;
DROP TABLE cwd_directory CASCADE;
DROP TABLE cwd_user CASCADE;
DROP TABLE cwd_application CASCADE;
DROP TABLE cwd_application_alias CASCADE;
DROP TABLE cwd_webhook CASCADE;
DROP TABLE cwd_token CASCADE;
DROP TABLE cwd_expirable_user_token CASCADE;
DROP TABLE cwd_property CASCADE;
DROP TABLE cwd_granted_perm CASCADE;

-- ==== END OF THE FECRU AND FISHEYE TABLES (issue 3). The Crucible review-model tables follow. ====
