-- Stand-in for the factory ERP database (SQL Server in production), run by H2 in MSSQLServer mode.
-- Every table and column that the app's SQL names, the stand-in's own tables (stub_*), and a small
-- sample data set.
create table an_menu (id int primary key, png nvarchar(50), nm nvarchar(50), fun int, remark nvarchar(200));
create table AN_USR_MENU (uid int, menu_id int);
create table an_usr_setup (uid nvarchar(20), s nvarchar(20), v nvarchar(50));
create table an_scan (id int primary key, url nvarchar(100), title nvarchar(50), sort int, mem nvarchar(100), funct int);
create table an_usr_scan (uid int, scan_id int);
create table h_psn (id int primary key, name nvarchar(50));
create table v_psn (id int primary key, name nvarchar(50), dept_1 int, isdel int, post_name nvarchar(50));
create table s_wkshop (id int primary key, dept_1_v int);
create table t_prod (id int primary key, prod_no nvarchar(50));
create table v_prod_tree (id int primary key, tree_name nvarchar(100), PROD_NO nvarchar(50));
create table T_WKTYPE (id int primary key, name nvarchar(50));
create table mp_wkflm (id int primary key, wkshop int, size_remark nvarchar(100), dlv_date datetime, qty int, PART_ID int, st int);
create table mp_wkfl (id int, sn int, wid int, qty int, ok_qty int, wf_qty int, zf_qty int, primary key (id, sn));
create table mp_wkfl_fp (id int, sn int, snn int, qty int, ok_qty int, wf_qty int, zf_qty int, WK_OP int, wk_date datetime,
    is_last int, ck_op int, ck_date datetime, rk_date datetime, y int default 0, primary key (id, sn, snn));
create table mp_wkflr (id int, sn int, snn int, n int, sno int, qty int, r_id int, r_sn int, r_snn int, r_dept int, r_usr int);
create table mp_nrej (id int, sno int, name nvarchar(50), ind int, dept int, rid int, primary key (id, sno));
create table mp_nmptype (dept int primary key, dept_name nvarchar(50));
create table MP_WKFL_BATCH_NO (id int, cur_id int, LY_QTY int);
-- the stand-in's own: sign-in, app version, scan replies and the scan steps it recorded
create table stub_user (uid int primary key, pwd nvarchar(50), card nvarchar(50));
create table stub_app (version nvarchar(20), notes nvarchar(200));
create table stub_scan_code (url nvarchar(100), code nvarchar(100), rcode int, message nvarchar(200), tcode nvarchar(200), other nvarchar(100));
create table stub_scan_item (url nvarchar(100), code nvarchar(100), id nvarchar(20), nm nvarchar(50));
create table stub_scan_log (url nvarchar(100), code nvarchar(100), funct int, st int, other nvarchar(200), op int, log_date datetime);

insert into h_psn values (1001, '张三'), (1002, '李四'), (1003, '王五'), (1004, '赵六');
insert into v_psn values (1001, '张三', 10, 0, '班长'), (1002, '李四', 10, 0, '操作工'), (1003, '王五', 20, 0, '操作工'), (1004, '赵六', 10, 1, '操作工');
insert into s_wkshop values (1, 10), (2, 20);
insert into stub_user values (1001, 'abc', '04a1b2c3'), (1002, '123', null);
insert into stub_app values ('1.0', '修正若干问题');

insert into an_menu values (1, 'menu_wkfl', '施工单流转', 51, ''), (2, 'menu_my_wkfl', '我的施工单', 52, ''),
    (3, 'menu_scan', '扫描功能', 53, ''), (4, 'menu_web', '公司网页', 0, 'http://flk-server.example/news.html'),
    (5, 'menu_web', '报表查询', 60, ''), (9999, 'menu_logout', '退出系统', 99, '');
insert into AN_USR_MENU values (1001, 1), (1001, 2), (1001, 3), (1001, 4), (1001, 5), (1002, 1), (1002, 2);
insert into an_usr_setup values ('1001', 'PRINT', '1'), ('1001', 'MP_FP', '2'), ('1002', 'MP_FP', '1');

insert into T_WKTYPE values (1, '下料'), (2, '冲压'), (3, '焊接'), (4, '包装');
insert into t_prod values (501, 'FLK-A100'), (502, 'FLK-B200');
insert into v_prod_tree values (501, 'A100 成品', 'FLK-A100'), (502, 'B200 成品', 'FLK-B200');
insert into mp_wkflm values (2001, 1, '规格 100x50', '2026-12-31 00:00:00', 100, 501, 1),
    (2002, 1, '规格 80x40', '2026-11-30 00:00:00', 50, 502, 2);
insert into mp_wkfl values (2001, 1, 1, 100, 95, 2, 3), (2001, 2, 2, 60, 0, 0, 0), (2001, 3, 4, 0, 0, 0, 0),
    (2002, 1, 1, 50, 50, 0, 0);
insert into mp_wkfl_fp (id, sn, snn, qty, ok_qty, wf_qty, zf_qty, WK_OP, wk_date, is_last, ck_op, ck_date, y) values
    (2001, 1, 1, 60, 57, 1, 2, 1001, '2026-12-01 08:00:00', 0, 1001, getdate(), 0),
    (2001, 1, 2, 40, 38, 1, 1, 1002, '2026-12-01 09:00:00', 0, 1001, getdate(), 1),
    (2001, 2, 1, 60, null, null, null, 1001, '2026-12-02 08:00:00', 0, null, null, 0),
    (2002, 1, 1, 50, 50, 0, 0, 1001, '2026-11-01 08:00:00', 1, 1001, '2026-11-01 17:00:00', 1);
insert into mp_wkflr values (2001, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0), (2001, 1, 1, 2, 3, 1, 0, 0, 0, 30, 0),
    (2001, 1, 2, 1, 1, 1, 0, 0, 0, 0, 0), (2001, 1, 2, 2, 3, 1, 0, 0, 0, 0, 1003);
insert into mp_nrej values (1, 1, '尺寸不良', 0, null, 0), (1, 2, '毛刺', 0, null, 0), (1, 3, '来料不良', 1, 30, 0),
    (2, 1, '冲压变形', 0, null, 0), (2, 2, '材料缺陷', 1, 30, 0);
insert into mp_nmptype values (30, '采购部'), (31, '品质部'), (40, '仓库');
insert into MP_WKFL_BATCH_NO values (2001, 2001, 100);

insert into an_scan values (1, 'scan/stock_in', '入库扫描', 1, '扫描产品入库', 2), (2, 'scan/check', '条码查询', 2, '查询条码信息', 1);
insert into an_usr_scan values (1001, 1), (1001, 2);
insert into stub_scan_code values ('scan/stock_in', 'init', 0, '请扫描产品条码', '', ''),
    ('scan/stock_in', 'P100', 1, '请录入入库数量', 'P100', '10'), ('scan/stock_in', 'P200', 2, '请录入备注', 'P200', ''),
    ('scan/stock_in', 'P300', 9, '请选择库位', 'P300', ''), ('scan/stock_in', 'P400', 100, '打开说明', 'http://flk-server.example/help.html', ''),
    ('scan/check', 'P100', 0, '产品 P100: FLK-A100', 'P100', '');
insert into stub_scan_item values ('scan/stock_in', 'init', '1', '整箱入库'), ('scan/stock_in', 'init', '2', '散件入库'),
    ('scan/stock_in', 'P300', '11', 'A区'), ('scan/stock_in', 'P300', '12', 'B区');
