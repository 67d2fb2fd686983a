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
    cru_email_format INTEGER,
    cru_watch_mode INTEGER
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
    cru_login_id VARCHAR(255),
    cru_type INTEGER,
    cru_url VARCHAR(1000),
    cru_recursive BOOLEAN,
    cru_created BIGINT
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
    directory_id BIGINT,
    lower_user_name VARCHAR(255),
    active BOOLEAN,
    display_name VARCHAR(255),
    email_address VARCHAR(255),
    credential VARCHAR(255)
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

CREATE TABLE cru_activity_item (
    cru_activity_item_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER,
    cru_user_id INTEGER,
    cru_action VARCHAR(64) NOT NULL,
    cru_entity_id INTEGER,
    cru_description TEXT,
    cru_create_date BIGINT NOT NULL
);

CREATE TABLE cru_comment (
    cru_comment_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_user_id INTEGER,
    cru_message TEXT,
    cru_create_date BIGINT NOT NULL,
    cru_updated_date BIGINT,
    cru_draft BOOLEAN NOT NULL,
    cru_deleted BOOLEAN NOT NULL,
    cru_defect_raised BOOLEAN NOT NULL,
    cru_defect_approved BOOLEAN NOT NULL,
    cru_jira_issue_key VARCHAR(255),
    cru_reply_to_id INTEGER,
    cru_reply_index INTEGER
);

CREATE TABLE cru_comment_field (
    cru_comment_id INTEGER NOT NULL,
    cru_field_id INTEGER NOT NULL,
    PRIMARY KEY (cru_comment_id, cru_field_id)
);

CREATE TABLE cru_comment_read_status (
    cru_read_status_id INTEGER PRIMARY KEY,
    cru_comment_id INTEGER NOT NULL,
    cru_user_id INTEGER NOT NULL,
    cru_status VARCHAR(16) NOT NULL
);

CREATE TABLE cru_comment_resolution (
    cru_comment_id INTEGER NOT NULL,
    cru_status VARCHAR(16) NOT NULL,
    cru_user_id INTEGER,
    cru_created_date BIGINT NOT NULL,
    cru_index INTEGER NOT NULL,
    PRIMARY KEY (cru_comment_id, cru_index)
);

CREATE TABLE cru_custom_field (
    cru_field_id INTEGER PRIMARY KEY,
    cru_name VARCHAR(255) NOT NULL,
    cru_config_version INTEGER NOT NULL,
    cru_value TEXT
);

CREATE TABLE cru_file_read_status (
    cru_read_status_id INTEGER PRIMARY KEY,
    cru_frx_id INTEGER NOT NULL,
    cru_user_id INTEGER NOT NULL
);

CREATE TABLE cru_frx (
    cru_frx_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_show_as_diff BOOLEAN
);

CREATE TABLE cru_frx_comment (
    cru_frx_comment_id INTEGER PRIMARY KEY,
    cru_frx_id INTEGER NOT NULL,
    cru_comment_id INTEGER NOT NULL
);

CREATE TABLE cru_frx_revision (
    cru_frx_revision_id INTEGER PRIMARY KEY,
    cru_frx_id INTEGER NOT NULL,
    cru_revision_id INTEGER NOT NULL,
    cru_order INTEGER NOT NULL,
    cru_date_added BIGINT,
    cru_lines_changed INTEGER
);

CREATE TABLE cru_inline_comment (
    cru_inline_comment_id INTEGER PRIMARY KEY,
    cru_frx_id INTEGER NOT NULL,
    cru_comment_id INTEGER NOT NULL
);

CREATE TABLE cru_inline_comment_detail (
    cru_detail_id INTEGER PRIMARY KEY,
    cru_inline_comment_id INTEGER NOT NULL,
    cru_frx_revision_id INTEGER NOT NULL,
    cru_line_range VARCHAR(1000)
);

CREATE TABLE cru_log_item (
    cru_log_item_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER,
    cru_user_id INTEGER,
    cru_action VARCHAR(64) NOT NULL,
    cru_entity_id INTEGER,
    cru_description TEXT,
    cru_create_date BIGINT NOT NULL
);

CREATE TABLE cru_metrics_config_def (
    cru_metrics_id INTEGER PRIMARY KEY,
    cru_version INTEGER NOT NULL,
    cru_definition TEXT NOT NULL
);

CREATE TABLE cru_notification (
    cru_notification_id INTEGER PRIMARY KEY,
    cru_type VARCHAR(64) NOT NULL,
    cru_review_id INTEGER,
    cru_user_id INTEGER,
    cru_create_date BIGINT NOT NULL
);

CREATE TABLE cru_patch (
    cru_patch_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_upload_item_id INTEGER NOT NULL,
    cru_anchored BOOLEAN NOT NULL,
    cru_anchor_source VARCHAR(255),
    cru_anchor_path VARCHAR(1000),
    cru_strip_count INTEGER,
    cru_available_for_adding BOOLEAN NOT NULL
);

CREATE TABLE cru_patch_revision (
    cru_patch_id INTEGER NOT NULL,
    cru_revision_id INTEGER NOT NULL,
    PRIMARY KEY (cru_patch_id, cru_revision_id)
);

CREATE TABLE cru_perm_alluser (
    cru_assoc_id INTEGER PRIMARY KEY,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_action VARCHAR(64) NOT NULL
);

CREATE TABLE cru_perm_anon (
    cru_assoc_id INTEGER PRIMARY KEY,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_action VARCHAR(64) NOT NULL
);

CREATE TABLE cru_perm_group (
    cru_assoc_id INTEGER PRIMARY KEY,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_action VARCHAR(64) NOT NULL,
    cru_group_name VARCHAR(255) NOT NULL
);

CREATE TABLE cru_perm_role (
    cru_assoc_id INTEGER PRIMARY KEY,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_action VARCHAR(64) NOT NULL,
    cru_role_name VARCHAR(64) NOT NULL
);

CREATE TABLE cru_perm_scheme (
    cru_perm_scheme_id INTEGER PRIMARY KEY,
    cru_name VARCHAR(255) NOT NULL
);

CREATE TABLE cru_perm_user (
    cru_assoc_id INTEGER PRIMARY KEY,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_action VARCHAR(64) NOT NULL,
    cru_user_id INTEGER NOT NULL
);

CREATE TABLE cru_project (
    cru_project_id INTEGER PRIMARY KEY,
    cru_name VARCHAR(255) NOT NULL,
    cru_proj_key VARCHAR(64) NOT NULL,
    cru_perm_scheme_id INTEGER NOT NULL,
    cru_default_repository VARCHAR(255),
    cru_store_revisions BOOLEAN NOT NULL,
    cru_moderator_enabled BOOLEAN NOT NULL,
    cru_allow_reviewers_to_join BOOLEAN NOT NULL,
    cru_default_duration INTEGER,
    cru_default_objectives TEXT,
    cru_default_moderator INTEGER
);

CREATE TABLE cru_project_allowed_group (
    cru_project_id INTEGER NOT NULL,
    cru_group_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (cru_project_id, cru_group_name)
);

CREATE TABLE cru_project_default_group (
    cru_project_id INTEGER NOT NULL,
    cru_group_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (cru_project_id, cru_group_name)
);

CREATE TABLE cru_project_default_reviewer (
    cru_project_id INTEGER NOT NULL,
    cru_user_id INTEGER NOT NULL,
    PRIMARY KEY (cru_project_id, cru_user_id)
);

CREATE TABLE cru_recipient (
    cru_recipient_id INTEGER PRIMARY KEY,
    cru_notification_id INTEGER NOT NULL,
    cru_user_id INTEGER NOT NULL,
    cru_email INTEGER NOT NULL
);

CREATE TABLE cru_reindex_message (
    cru_message_id INTEGER PRIMARY KEY,
    cru_repository_name VARCHAR(255) NOT NULL
);

CREATE TABLE cru_repo_group_perm (
    cru_perm_id INTEGER PRIMARY KEY,
    cru_repository_name VARCHAR(255) NOT NULL,
    cru_group_name VARCHAR(255) NOT NULL
);

CREATE TABLE cru_repo_user_perm (
    cru_perm_id INTEGER PRIMARY KEY,
    cru_repository_name VARCHAR(255) NOT NULL,
    cru_user_id INTEGER NOT NULL
);

CREATE TABLE cru_review (
    cru_review_id INTEGER PRIMARY KEY,
    cru_review_type INTEGER NOT NULL,
    cru_name VARCHAR(255),
    cru_state VARCHAR(64) NOT NULL,
    cru_description TEXT,
    cru_summary TEXT,
    cru_create_date BIGINT NOT NULL,
    cru_due_date BIGINT,
    cru_reminder_date BIGINT,
    cru_metrics_version INTEGER,
    cru_allow_reviewer_to_join BOOLEAN NOT NULL,
    cru_jira_issue_key VARCHAR(255),
    cru_default_source VARCHAR(255),
    cru_creator INTEGER,
    cru_parent_review_id INTEGER,
    cru_project_id INTEGER NOT NULL
);

CREATE TABLE cru_review_comment (
    cru_review_id INTEGER NOT NULL,
    cru_comment_id INTEGER NOT NULL,
    cru_index INTEGER NOT NULL,
    PRIMARY KEY (cru_review_id, cru_index)
);

CREATE TABLE cru_review_field (
    cru_review_id INTEGER NOT NULL,
    cru_field_id INTEGER NOT NULL,
    PRIMARY KEY (cru_review_id, cru_field_id)
);

CREATE TABLE cru_review_invitee (
    cru_review_id INTEGER NOT NULL,
    cru_address VARCHAR(255) NOT NULL,
    PRIMARY KEY (cru_review_id, cru_address)
);

CREATE TABLE cru_review_participant (
    cru_participant_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_user_id INTEGER NOT NULL,
    cru_author BOOLEAN NOT NULL,
    cru_moderator BOOLEAN NOT NULL,
    cru_reviewer BOOLEAN NOT NULL,
    cru_completed BOOLEAN NOT NULL,
    cru_completion_change_date BIGINT,
    cru_percentage_complete INTEGER NOT NULL
);

CREATE TABLE cru_review_permaid (
    cru_permaid_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_proj_key VARCHAR(64) NOT NULL,
    cru_number INTEGER NOT NULL
);

CREATE TABLE cru_review_property (
    cru_property_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_name VARCHAR(255) NOT NULL,
    cru_value TEXT
);

CREATE TABLE cru_revision (
    cru_revision_id INTEGER PRIMARY KEY,
    cru_source_name VARCHAR(255) NOT NULL,
    cru_path_id INTEGER NOT NULL,
    cru_revision VARCHAR(255),
    cru_revision_display_name VARCHAR(255),
    cru_file_type VARCHAR(32),
    cru_added BOOLEAN,
    cru_deleted BOOLEAN,
    cru_modified BOOLEAN,
    cru_moved BOOLEAN,
    cru_copied BOOLEAN,
    cru_author_name VARCHAR(255),
    cru_commit_date BIGINT,
    cru_changeset_id VARCHAR(255),
    cru_upload_item_id INTEGER
);

CREATE TABLE cru_revision_detail (
    cru_revision_id INTEGER NOT NULL,
    cru_value VARCHAR(1000),
    cru_name VARCHAR(64) NOT NULL,
    PRIMARY KEY (cru_revision_id, cru_name)
);

CREATE TABLE cru_state_change (
    cru_state_change_id INTEGER PRIMARY KEY,
    cru_review_id INTEGER NOT NULL,
    cru_user_id INTEGER,
    cru_old_state VARCHAR(64),
    cru_new_state VARCHAR(64) NOT NULL,
    cru_time_stamp BIGINT NOT NULL
);

CREATE TABLE cru_stored_path (
    cru_path_id INTEGER PRIMARY KEY,
    cru_path VARCHAR(1000) NOT NULL
);

CREATE TABLE cru_upload_item (
    cru_upload_item_id INTEGER PRIMARY KEY,
    cru_user_id INTEGER,
    cru_original_name VARCHAR(255),
    cru_description TEXT,
    cru_content_type VARCHAR(255),
    cru_charset VARCHAR(64),
    cru_item_path VARCHAR(1000) NOT NULL,
    cru_create_date BIGINT NOT NULL
);

CREATE TABLE cru_user_app_link (
    cru_link_id INTEGER PRIMARY KEY,
    cru_user_id INTEGER NOT NULL,
    cru_application_id VARCHAR(255) NOT NULL
);
