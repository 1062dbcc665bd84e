-- The stand-in's database: only the tables and columns that the project's SQL names.
CREATE TABLE t_perm_bizrole (
	fgroupid BIGINT
);
