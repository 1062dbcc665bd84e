-- The stand-in's database: only the tables and columns that the project's SQL names.
CREATE TABLE t_perm_bizrole (
	fgroupid BIGINT
);
CREATE TABLE t_perm_role (
	fid VARCHAR(36),
	fnumber VARCHAR(100),
	fname VARCHAR(255),
	fcreateadmingrp BIGINT
);
CREATE TABLE t_perm_admingrouprole (
	froleid VARCHAR(36),
	fadmingroupid BIGINT
);
