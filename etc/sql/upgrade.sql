# Upgrade template, read by SchemaGenerator for the Server Manager's Upgrade Database with the
# DBMS key (HSQL, PGSQL, ORACLE, DB2, FIREBIRD, MSSQL). It holds the statements that bring a
# database made by an earlier create.sql up to the current one. The schema of create.sql is the
# first one, so there is nothing to upgrade yet and the template yields no statements.
