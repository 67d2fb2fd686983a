-- Foreign keys of schema version 106 (MYSQL).

ALTER TABLE cru_user ADD CONSTRAINT fk_cru_user_cru_profile_id FOREIGN KEY (cru_profile_id) REFERENCES cru_user_profile (cru_id);
ALTER TABLE cru_user ADD CONSTRAINT fk_cru_user_cru_crowd_user_id FOREIGN KEY (cru_crowd_user_id) REFERENCES cwd_user (id);
ALTER TABLE fe_recently_visited ADD CONSTRAINT fk_fe_recently_visited_fe_user_id FOREIGN KEY (fe_user_id) REFERENCES cru_user (cru_user_id);
ALTER TABLE fe_watch ADD CONSTRAINT fk_fe_watch_fe_user_id FOREIGN KEY (fe_user_id) REFERENCES cru_user (cru_user_id);
ALTER TABLE cru_login_cookie ADD CONSTRAINT fk_cru_login_cookie_cru_user_id FOREIGN KEY (cru_user_id) REFERENCES cru_user (cru_user_id);

-- ==== END OF THE FECRU AND FISHEYE TABLES (issue 3). The Crucible review-model tables follow. ====
