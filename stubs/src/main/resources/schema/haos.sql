-- Stand-in for the HR org app: org types (no entity, only the given SQL reads them) and the SQL
-- functions that SQL uses which H2 lacks.
CREATE TABLE IF NOT EXISTS t_haos_adminorgtypestd (FID BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_haos_adminorgtype (FID BIGINT PRIMARY KEY, FADMINORGTYPESTDID VARCHAR);
CREATE ALIAS IF NOT EXISTS CHARINDEX FOR "kd.bos.db.SqlFunctions.charindex";
CREATE ALIAS IF NOT EXISTS TO_INTEGER FOR "kd.bos.db.SqlFunctions.toInteger";
