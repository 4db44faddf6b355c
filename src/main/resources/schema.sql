-- Tables of the task daemon. Load with: mariadb imagemed < src/main/resources/schema.sql
-- Devices (TARGETTBL): TYPE P parent, C child, D DICOM device, R replica, W webservice device.
CREATE TABLE IF NOT EXISTS targets (
  ID VARCHAR(64) PRIMARY KEY,
  TYPE CHAR(1) NOT NULL DEFAULT 'D',
  ADDRESS VARCHAR(255),
  AETITLE VARCHAR(64),
  PORT INT,
  DEVROUTERID VARCHAR(64),
  URL VARCHAR(255),
  OBJREGISTER CHAR(1) NOT NULL DEFAULT 'N'
);
-- Services of the devices (DEVSERVTBL), e.g. ComU, UnEd, Sync.
CREATE TABLE IF NOT EXISTS devservices (
  DEVID VARCHAR(64) NOT NULL,
  SERVICE VARCHAR(16) NOT NULL,
  PRIMARY KEY (DEVID, SERVICE)
);
-- Reference counts: who holds a study folder, an object file, a received object.
CREATE TABLE IF NOT EXISTS refcounts (
  TYPE VARCHAR(32) NOT NULL,
  ID VARCHAR(255) NOT NULL,
  HOLDER VARCHAR(255) NOT NULL,
  CNT INT NOT NULL,
  PRIMARY KEY (TYPE, ID, HOLDER)
);
-- Objects registered for a study (ObjectDB.MAPPEDOBJTABLE).
CREATE TABLE IF NOT EXISTS mappedobjects (
  STUDY VARCHAR(128) NOT NULL,
  FILE VARCHAR(160) NOT NULL,
  PRIMARY KEY (STUDY, FILE)
);
-- Job tracker counters (JTNS sent, JTNR to retry, JTNF failed).
CREATE TABLE IF NOT EXISTS jobtracker (
  JOBID VARCHAR(128) NOT NULL,
  FIELD VARCHAR(16) NOT NULL,
  CNT INT NOT NULL,
  PRIMARY KEY (JOBID, FIELD)
);
-- Named global locks.
CREATE TABLE IF NOT EXISTS locks (
  NAME VARCHAR(255) PRIMARY KEY,
  OWNER VARCHAR(128) NOT NULL,
  EXPIRES BIGINT NOT NULL
);
-- Activities running on studies.
CREATE TABLE IF NOT EXISTS activestudies (
  STUDY VARCHAR(128) NOT NULL,
  ACTIVITY VARCHAR(32) NOT NULL,
  CNT INT NOT NULL,
  PRIMARY KEY (STUDY, ACTIVITY)
);
