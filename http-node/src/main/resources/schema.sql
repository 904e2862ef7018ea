CREATE TABLE IF NOT EXISTS t_user (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    person_id VARCHAR(64),
    user_key VARCHAR(128),
    password VARCHAR(128),
    status VARCHAR(16),
    auth INT NOT NULL DEFAULT 0,
    limit_ INT NOT NULL DEFAULT 0,
    create_time VARCHAR(32),
    update_time VARCHAR(32),
    active_time VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS user_url (
    user_id VARCHAR(64) NOT NULL,
    service_code VARCHAR(128) NOT NULL,
    url VARCHAR(512),
    status VARCHAR(16),
    start_date VARCHAR(32),
    end_date VARCHAR(32),
    limit_ INT NOT NULL DEFAULT 0,
    PRIMARY KEY (user_id, service_code)
);

CREATE TABLE IF NOT EXISTS t_monitor_url (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    service_id VARCHAR(255),
    method_name VARCHAR(64),
    table_service_code VARCHAR(128),
    min_sync_call_count INT NOT NULL DEFAULT 100,
    call_max_count BIGINT NOT NULL DEFAULT -1,
    call_count BIGINT NOT NULL DEFAULT 0,
    call_wait_count BIGINT NOT NULL DEFAULT 0,
    call_time_out_count BIGINT NOT NULL DEFAULT 0,
    call_error_count BIGINT NOT NULL DEFAULT 0,
    call_min_time INT NOT NULL DEFAULT -1,
    call_max_time INT NOT NULL DEFAULT -1,
    call_ave_time INT NOT NULL DEFAULT -1,
    call_first_time VARCHAR(32) NOT NULL DEFAULT '-1',
    call_last_time VARCHAR(32) NOT NULL DEFAULT '-1'
);

CREATE TABLE IF NOT EXISTS t_table_meta (
    code VARCHAR(128) NOT NULL PRIMARY KEY
);
