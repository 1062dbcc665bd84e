-- The stand-in's database: only the tables and columns that the project's SQL names.
CREATE TABLE t_perm_bizrole (
	fgroupid BIGINT
);
-- Data rules and the assignments that reference them (DataRuleDelValidator).
CREATE TABLE t_perm_datarule (
	fid BIGINT,
	fenable CHAR(1)
);
CREATE TABLE t_perm_userdatarule (
	fuserid BIGINT,
	fdimid BIGINT,
	fdimtype VARCHAR(80),
	fappid VARCHAR(80),
	fentitynum VARCHAR(80),
	fpermitemid VARCHAR(80),
	fdataruleid BIGINT
);
CREATE TABLE t_perm_userdatarule_prop (
	fuserid BIGINT,
	fdimid BIGINT,
	fdimtype VARCHAR(80),
	fappid VARCHAR(80),
	fentitynum VARCHAR(80),
	fpropkey VARCHAR(80),
	fdataruleid BIGINT
);
-- Roles' data rules, new model.
CREATE TABLE t_perm_roledatarule (
	froleid VARCHAR(80),
	fappid VARCHAR(80),
	fentitynum VARCHAR(80),
	fpermitemid VARCHAR(80),
	fdataruleid BIGINT
);
CREATE TABLE t_perm_roledatarule_prop (
	froleid VARCHAR(80),
	fappid VARCHAR(80),
	fentitynum VARCHAR(80),
	fpropkey VARCHAR(80),
	fdataruleid BIGINT
);
-- Roles' data rules, old model: role → rule set → its entries → rule → the rule's entries.
CREATE TABLE t_perm_roledatarules (
	froleid VARCHAR(80),
	fdatarulesid BIGINT
);
CREATE TABLE t_perm_datarules_entry (
	fid BIGINT,
	fbizappid VARCHAR(80),
	fentitynum VARCHAR(80),
	fdataruleid BIGINT
);
CREATE TABLE t_perm_datarule_entry (
	fid BIGINT,
	fpermitemid VARCHAR(80),
	fdataruleid BIGINT
);
CREATE TABLE t_perm_datarule_prop (
	fid BIGINT,
	fpropkey VARCHAR(80),
	fdataruleid BIGINT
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
