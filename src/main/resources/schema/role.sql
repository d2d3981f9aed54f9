-- tables of the role page that only the given SQL reads
-- names of the business-unit control functions, by language (FID = t_hbss_hrbucafunc.FID)
CREATE TABLE IF NOT EXISTS t_hbss_hrbucafunc_l (
  FPKID BIGINT PRIMARY KEY,
  FID BIGINT,
  FLOCALEID VARCHAR,
  FNAME VARCHAR
);
-- control area and control function of each business unit of a role member (t_hbss_userrole row)
CREATE TABLE IF NOT EXISTS t_hbss_rolebuext (
  FID BIGINT PRIMARY KEY,
  FUSERROLEID BIGINT,
  FHRBUCAID BIGINT,
  FBUCAFUNCID BIGINT
);
