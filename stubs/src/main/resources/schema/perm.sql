-- stand-in for the host platform: permission tables that only the given SQL reads
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (
  FENTRYID BIGINT PRIMARY KEY,
  FID BIGINT,
  FBIZAPPID VARCHAR,
  FENTITYTYPEID VARCHAR,
  FPERMITEMID VARCHAR
);
