create table if not exists party_user (id varchar(64) primary key, account varchar(64), fullname varchar(128), is_super tinyint default 0, tenant_id varchar(64));
create table if not exists party_employee (id varchar(64) primary key, name varchar(128), account varchar(64), status varchar(32), group_id varchar(64));
create table if not exists bpm_inst (id varchar(64) primary key, subject varchar(256), proc_def_id varchar(64), proc_def_key varchar(64), proc_def_name varchar(128), biz_key varchar(64), status varchar(32), create_by varchar(64), bpmn_inst_id varchar(64), parent_inst_id varchar(64));
create table if not exists bpm_task (id varchar(64) primary key, name varchar(128), subject varchar(256), node_id varchar(64), proc_def_id varchar(64), proc_inst_id varchar(64), status varchar(32), end_time datetime(3));
-- [A] tables
-- [B] tables
create table if not exists bpm_exec_err (id varchar(64) primary key, err_type varchar(32), task_id varchar(64), pro_inst_id varchar(64), proc_def_id varchar(64), node_id varchar(64), busi_data_id varchar(64), action_type varchar(64), back_hand_mode varchar(64), destination varchar(64), subject varchar(512), status varchar(32), repeat_times int default 0, ret_msg longtext, ip varchar(64), attr_data text, tenant_id varchar(64), create_by varchar(64), create_time datetime(3));
create table if not exists bpm_exec_params (id varchar(64) primary key, main_id varchar(64), params longtext, busi_data longtext);
create table if not exists bpm_define (id varchar(64) primary key, def_json text);
-- [C] tables
create table if not exists bpm_define_action_setting (id varchar(64) primary key, proc_def_id varchar(64), node_id varchar(64), setting_type varchar(32), action_name varchar(64), strategy varchar(64), def_json text, sn int default 0);
-- [D] tables
create table if not exists bpm_task_list (id varchar(64) primary key, data_id varchar(64), proc_def_id varchar(64), proc_def_key varchar(64), proc_def_name varchar(128), inst_id varchar(64), inst_subject varchar(256), inst_status varchar(32), task_id varchar(64), task_status varchar(32), node_id varchar(64), node_name varchar(128), locked varchar(8), assigner varchar(64), assign_type varchar(32), key idx_bpm_task_list_task (task_id), key idx_bpm_task_list_inst (inst_id));
-- [E] tables
create table if not exists bpm_oper_notify (id varchar(64) primary key, proc_def_id varchar(64), proc_inst_id varchar(64), node_id varchar(64), notifier varchar(64), title varchar(512), content text, create_time datetime(3));
create table if not exists bpm_oper_notify_recer (id varchar(64) primary key, notify_id varchar(64), receiver_id varchar(64), is_read varchar(1));
create table if not exists bpm_signature (id varchar(64) primary key, def_id varchar(64), node_id varchar(64), type varchar(64));
create table if not exists bpm_circulate (id varchar(64) primary key, bpmn_def_id varchar(64), bpmn_inst_id varchar(64), proc_def_id varchar(64), inst_id varchar(64), node_id varchar(64), notifier varchar(64), title varchar(512), type varchar(64), content text, html_content text);
create table if not exists bpm_circulate_recer (id varchar(64) primary key, circulate_id varchar(64), receiver_id varchar(64), is_read varchar(1), tenant_id varchar(64));
