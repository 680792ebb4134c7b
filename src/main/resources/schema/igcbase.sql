-- Registry database IGCBASE: a fresh install at schema version 3.61 (MariaDB / MySQL).
--
-- Load it into an empty database, for example:
--   mariadb -e "CREATE DATABASE igcbase CHARACTER SET utf8mb4"
--   mariadb igcbase < src/main/resources/schema/igcbase.sql
-- and name that connection IGCBASE in config/config.igc (meta_connection).
--
-- The layout is the one the patch chain (igcServer.applyBugFixes, com.velradex.patch) leaves an
-- older registry in. The igcserver rows at the end mark the database as up to date, so
-- igcServer.verifySchemaVersion accepts it and PatchBase.checkVersion runs no patch on it.
-- Ids are 17-character hex ids "hhhhhhhh-hhhhhhhh"; mts is the tenant id (igcmts.mtu); mdate,
-- cdate and udate hold epoch milliseconds.

-- version rows: VERSION, ProductVersion, FIX, MIGRATE, LOCALE, OCNT
CREATE TABLE igcserver (
  pname VARCHAR(50),
  content VARCHAR(1000),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- tenants
CREATE TABLE igcmts (
  mtu CHAR(17) NOT NULL,
  mtname VARCHAR(100),
  mdate BIGINT,
  pstatus INT,
  a1 VARCHAR(255),
  a2 VARCHAR(1000),
  PRIMARY KEY (mtu)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX idx_igcmts_f1 ON igcmts (mtname);

-- application options (ReportStyle …), stored in 1000-character chunks
CREATE TABLE igcappoption (
  optype VARCHAR(50),
  pstatus INT,
  seq INT,
  content VARCHAR(1000),
  mdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcappoption_f1 ON igcappoption (optype, mts);

-- repository items (meta), their content chunks and external content chunks
CREATE TABLE igcms (
  iuid CHAR(17) DEFAULT NULL,
  pid CHAR(17) DEFAULT NULL,
  mctype INT DEFAULT NULL,
  cname VARCHAR(100) DEFAULT NULL,
  mdate BIGINT DEFAULT NULL,
  pstatus INT NOT NULL,
  node VARCHAR(1000),
  description VARCHAR(1000),
  memo VARCHAR(100) DEFAULT NULL,
  sid CHAR(17),
  mid CHAR(17),
  revise INT NOT NULL,
  mrevise INT NOT NULL,
  qdes VARCHAR(100) DEFAULT NULL,
  mts CHAR(17),
  trid CHAR(17),
  objinfo VARCHAR(1000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcms_f1 ON igcms (iuid);
CREATE INDEX idx_igcms_f2 ON igcms (node(255));
CREATE UNIQUE INDEX idx_igcms_f3 ON igcms (iuid, pstatus);
CREATE INDEX idx_igcms_f4 ON igcms (cname);
CREATE INDEX idx_igcms_f5 ON igcms (pid);
CREATE INDEX idx_igcms_f6 ON igcms (mctype);
CREATE INDEX idx_igcms_f7 ON igcms (memo, iuid);
CREATE INDEX idx_igcms_f8 ON igcms (mts);
CREATE INDEX idx_igcms_f9 ON igcms (trid);

CREATE TABLE igcmcc (
  iuid CHAR(17) DEFAULT NULL,
  seq INT NOT NULL,
  mdate BIGINT DEFAULT NULL,
  content VARCHAR(1000),
  revise INT NOT NULL,
  description VARCHAR(1000),
  sid CHAR(17),
  mctype INT DEFAULT NULL,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcmcc_f1 ON igcmcc (iuid);
CREATE UNIQUE INDEX idx_igcmcc_f2 ON igcmcc (iuid, revise, seq);

CREATE TABLE igcmce (
  iuid CHAR(17) DEFAULT NULL,
  seq INT NOT NULL,
  mdate BIGINT DEFAULT NULL,
  content VARCHAR(1000),
  revise INT NOT NULL,
  description VARCHAR(1000),
  sid CHAR(17),
  mctype INT DEFAULT NULL,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcmce_f1 ON igcmce (iuid);
CREATE UNIQUE INDEX idx_igcmce_f2 ON igcmce (iuid, revise, seq);

-- users, departments (groups), duties (roles) and their links
CREATE TABLE igcusers (
  iuid CHAR(17),
  gid CHAR(17),
  pid CHAR(17),
  userid VARCHAR(100),
  uname VARCHAR(100),
  upasswd VARCHAR(255),
  email VARCHAR(255),
  active INT,
  node VARCHAR(1000),
  mdate BIGINT,
  mts CHAR(17),
  a1 VARCHAR(100),
  sid CHAR(17),
  dfrm VARCHAR(50),
  dtz VARCHAR(50)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcusers_f1 ON igcusers (iuid);
CREATE INDEX idx_igcusers_f2 ON igcusers (mts);

CREATE TABLE igcdepts (
  gid CHAR(17),
  pid CHAR(17),
  mid CHAR(17),
  dname VARCHAR(100),
  dtype VARCHAR(10),
  active INT,
  node VARCHAR(1000),
  description VARCHAR(1000),
  mdate BIGINT,
  mts CHAR(17),
  dept_id VARCHAR(100),
  privilege LONGTEXT,
  cacc VARCHAR(100),
  lacc VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcdepts_f1 ON igcdepts (gid);
CREATE INDEX idx_igcdepts_f2 ON igcdepts (pid);
CREATE INDEX idx_igcdepts_f3 ON igcdepts (mid);

CREATE TABLE igcduty (
  sid CHAR(17),
  dname VARCHAR(100),
  pstatus INT,
  dutytype CHAR(1),
  mdate BIGINT,
  description VARCHAR(1000),
  node VARCHAR(1000),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX idx_igcduty_f1 ON igcduty (sid);

CREATE TABLE igcuserduty (
  iuid CHAR(17),
  sid CHAR(17),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcuserduty_f1 ON igcuserduty (iuid);
CREATE INDEX idx_igcuserduty_f2 ON igcuserduty (sid);

CREATE TABLE igcobjectauth (
  sid CHAR(17),
  iuid CHAR(17),
  writable CHAR(1),
  c_manage CHAR(1),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcobjectauth_f1 ON igcobjectauth (iuid);
CREATE INDEX idx_igcobjectauth_f2 ON igcobjectauth (sid);

-- favourites, last used items, trash bin, item relations
CREATE TABLE igcfab (
  iuid CHAR(17),
  pid CHAR(17),
  fatype VARCHAR(10),
  mdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcfab_f1 ON igcfab (iuid);
CREATE INDEX idx_igcfab_f2 ON igcfab (pid);

CREATE TABLE igclu (
  iuid CHAR(17),
  mid CHAR(17),
  pstatus INT,
  mdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igclu_f1 ON igclu (iuid);
CREATE INDEX idx_igclu_f2 ON igclu (mid);

CREATE TABLE igctrashbin (
  iuid CHAR(17),
  pid CHAR(17),
  mdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igctrashbin_f1 ON igctrashbin (iuid);
CREATE INDEX idx_igctrashbin_f2 ON igctrashbin (pid);

CREATE TABLE igcrelation (
  iuid CHAR(17),
  uid CHAR(17),
  rid CHAR(17),
  mdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcrelation_f1 ON igcrelation (uid);
CREATE INDEX idx_igcrelation_f2 ON igcrelation (rid);
CREATE INDEX idx_igcrelation_f3 ON igcrelation (iuid);

-- messages: board (tlog), direct (dlog), system (slog), mail queue (sm)
CREATE TABLE igctlog (
  tid CHAR(17),
  iuid CHAR(17),
  userid VARCHAR(100),
  content VARCHAR(1000),
  mdate BIGINT,
  pstatus INT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igctlog_f1 ON igctlog (iuid);
CREATE INDEX idx_igctlog_f2 ON igctlog (tid);

CREATE TABLE igcdlog (
  iuid CHAR(17),
  userid VARCHAR(100),
  mid CHAR(17),
  eid CHAR(17),
  rcpt VARCHAR(100),
  cname VARCHAR(100),
  mctype INT,
  content VARCHAR(1000),
  pstatus INT,
  seq INT,
  mdate BIGINT,
  title VARCHAR(255),
  orig_title VARCHAR(255),
  message VARCHAR(1000),
  orig_message VARCHAR(1000),
  userseq INT,
  allrcpt VARCHAR(1000),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcdlog_f1 ON igcdlog (iuid);
CREATE INDEX idx_igcdlog_f2 ON igcdlog (mid);
CREATE INDEX idx_igcdlog_f3 ON igcdlog (eid);

CREATE TABLE igcslog (
  iuid CHAR(17),
  userid VARCHAR(100),
  mid CHAR(17),
  eid CHAR(17),
  cname VARCHAR(100),
  mctype INT,
  content VARCHAR(1000),
  pstatus INT,
  seq INT,
  mdate BIGINT,
  title VARCHAR(255),
  message VARCHAR(1000),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcslog_f1 ON igcslog (iuid);
CREATE INDEX idx_igcslog_f2 ON igcslog (mid);
CREATE INDEX idx_igcslog_f3 ON igcslog (eid);

CREATE TABLE igcsm (
  iuid CHAR(17),
  sid CHAR(17),
  seq INT,
  cdate BIGINT,
  mdate BIGINT,
  email VARCHAR(1000),
  msgtype VARCHAR(4),
  mstat VARCHAR(10),
  sndem VARCHAR(255),
  snder VARCHAR(100),
  subj VARCHAR(255),
  cnts VARCHAR(1000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcsm_f1 ON igcsm (iuid);
CREATE UNIQUE INDEX idx_igcsm_f2 ON igcsm (sid, seq);

-- schedules (igcsc, igcscp) and schedule jobs (igcsj, igcsjm)
CREATE TABLE igcsc (
  sid CHAR(17),
  rid CHAR(17),
  iuid CHAR(17),
  mid CHAR(17),
  mts_id CHAR(17),
  scname VARCHAR(255),
  sctype CHAR(2),
  scoption VARCHAR(255),
  crtdate CHAR(24),
  uptdate CHAR(24),
  pstatus CHAR(1),
  a1 CHAR(1),
  a1a VARCHAR(10),
  a1b VARCHAR(100),
  a1c VARCHAR(200)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcsc_f1 ON igcsc (sid);

CREATE TABLE igcscp (
  mid CHAR(17),
  sid CHAR(17),
  seq INT NOT NULL,
  uptdate CHAR(14) DEFAULT NULL,
  content LONGTEXT,
  pstatus INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcscp_f1 ON igcscp (sid);

CREATE TABLE igcsj (
  jid1 INT,
  jid2 INT,
  sid1 INT,
  sid2 INT,
  crtdate CHAR(24),
  upddate CHAR(24),
  executeid VARCHAR(100),
  message VARCHAR(255),
  pstatus CHAR(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE igcsjm (
  jid1 INT NOT NULL,
  jid2 INT NOT NULL,
  executeid VARCHAR(255),
  seq INT NOT NULL,
  uptdate CHAR(14) DEFAULT NULL,
  content LONGTEXT,
  pstatus INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- workflow (1.58)
CREATE TABLE igchdo (
  sid1 INT,
  sid2 INT,
  mid1 INT,
  mid2 INT,
  lid1 INT,
  lid2 INT,
  jobtype VARCHAR(50),
  pstatus INT,
  createddate CHAR(24) NOT NULL,
  updateddate CHAR(24) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE igchdoc (
  lid1 INT,
  lid2 INT,
  seq INT NOT NULL,
  content LONGTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE igchds (
  uid1 INT,
  uid2 INT,
  rid1 INT,
  rid2 INT,
  pstatus INT,
  createddate CHAR(24) NOT NULL,
  updateddate CHAR(24) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- application controls and their duties
CREATE TABLE igcctl (
  sid CHAR(17),
  dname VARCHAR(100) DEFAULT NULL,
  pstatus INT DEFAULT NULL,
  usagetype CHAR(1) DEFAULT NULL,
  updatedate CHAR(14) DEFAULT NULL,
  description LONGTEXT,
  node LONGTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX idx_igcctl_f1 ON igcctl (sid);

CREATE TABLE igcctlduty (
  iuid CHAR(17),
  sid CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcctlduty_f1 ON igcctlduty (iuid);

-- login checks
CREATE TABLE igcaccl (
  tuid CHAR(17) NOT NULL,
  cuid CHAR(17) NOT NULL,
  mtsid CHAR(17),
  cdate BIGINT,
  mdate BIGINT,
  lstat CHAR(1),
  ltemp CHAR(1),
  userid VARCHAR(100),
  mts_name VARCHAR(100),
  lhost VARCHAR(100),
  lhostip VARCHAR(100),
  lloc VARCHAR(10) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcaccl_01 ON igcaccl (tuid, cuid);

CREATE TABLE igcaccls (
  tuid CHAR(17) NOT NULL,
  suid CHAR(17) NOT NULL,
  mdate BIGINT,
  lstat CHAR(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcaccls_01 ON igcaccls (tuid, suid);

-- tickets
CREATE TABLE igctk (
  iuid CHAR(17),
  suid VARCHAR(100),
  memo VARCHAR(255),
  createdate CHAR(14),
  expiredate CHAR(14),
  updatedate CHAR(14),
  auid VARCHAR(255),
  pstatus CHAR(1),
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igctk_f1 ON igctk (iuid);

-- report run logs
CREATE TABLE igcrptlogs (
  luid CHAR(17),
  jobid VARCHAR(100),
  userid VARCHAR(100),
  hostaddr VARCHAR(100),
  hostname VARCHAR(255),
  objpath VARCHAR(1000),
  objname VARCHAR(255),
  iuid CHAR(17),
  pstatus INT,
  crttime BIGINT,
  updtime BIGINT,
  pellapsed BIGINT,
  lmsg VARCHAR(1000),
  plast INT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcrptlogs_f1 ON igcrptlogs (jobid);

-- process (service call) log, written in 255-character chunks
CREATE TABLE igcplog (
  iuid CHAR(17),
  mid CHAR(17),
  content VARCHAR(1000),
  seq INT,
  statuscode VARCHAR(20),
  upddate CHAR(14),
  crddate CHAR(14),
  mdate BIGINT,
  cdate BIGINT,
  mts CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcplog_f1 ON igcplog (iuid);
CREATE INDEX idx_igcplog_f2 ON igcplog (mid);

-- files attached to items
CREATE TABLE igcfh (
  iuid CHAR(17),
  cname VARCHAR(255),
  fname VARCHAR(255),
  uname VARCHAR(100),
  tuid CHAR(17),
  cdate BIGINT,
  mdate BIGINT,
  mts CHAR(17),
  muid CHAR(17),
  pstatus INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcfh_f1 ON igcfh (iuid);
CREATE INDEX idx_igcfh_f2 ON igcfh (tuid);

-- cached result files
CREATE TABLE igccache (
  fid VARCHAR(100),
  checksum VARCHAR(100),
  pstatus INT,
  sid VARCHAR(100),
  mts CHAR(17),
  udate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igccache_f1 ON igccache (fid);

-- installations and their access log
CREATE TABLE igcinst (
  uid CHAR(17),
  mid CHAR(17),
  iid CHAR(17),
  mdate BIGINT,
  cdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcinst_f1 ON igcinst (uid);
CREATE INDEX idx_igcinst_f2 ON igcinst (mid);
CREATE INDEX idx_igcinst_f3 ON igcinst (iid);

CREATE TABLE igcinstl (
  iuid CHAR(17),
  mid CHAR(17),
  iid CHAR(17),
  mdate BIGINT,
  cdate BIGINT,
  mts CHAR(17),
  laccdate INT,
  lacctime INT,
  ilstatus INT,
  laccs INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcinstl_f1 ON igcinstl (iuid);
CREATE INDEX idx_igcinstl_f2 ON igcinstl (mid);
CREATE INDEX idx_igcinstl_f3 ON igcinstl (iid);

-- export / import files
CREATE TABLE igclexp (
  LUID CHAR(17),
  iuid CHAR(17),
  mid CHAR(17),
  lname VARCHAR(255),
  fext VARCHAR(20),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igclexp_f1 ON igclexp (iuid);
CREATE INDEX idx_igclexp_f2 ON igclexp (mid);

CREATE TABLE igclimp (
  LUID CHAR(17),
  uid CHAR(17),
  mid CHAR(17),
  lname VARCHAR(255),
  fext VARCHAR(20),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igclimp_f1 ON igclimp (uid);
CREATE INDEX idx_igclimp_f2 ON igclimp (mid);

-- event log (pending events are reset at start)
CREATE TABLE igcelog (
  uid CHAR(17),
  mid CHAR(17),
  lid CHAR(17),
  pstatus INT,
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcelog_f1 ON igcelog (uid);
CREATE INDEX idx_igcelog_f2 ON igcelog (mid);
CREATE INDEX idx_igcelog_f3 ON igcelog (lid);

-- help pages
CREATE TABLE igchelp (
  pid VARCHAR(100),
  lang VARCHAR(10),
  title VARCHAR(255),
  hctype VARCHAR(10),
  content VARCHAR(1000),
  pstatus INT,
  seq INT,
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igchelp_f1 ON igchelp (pid, lang);

-- client locales (filled from config/client_locale.txt by LocaleDataPatch) and locale items
CREATE TABLE igclc (
  LC_TYPE CHAR(5),
  LC_NAME VARCHAR(100),
  LC_DESC VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX IDX1_igclc ON igclc (LC_TYPE, LC_NAME);

CREATE TABLE igclocale (
  uid CHAR(17),
  lid CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igclocale_f1 ON igclocale (uid);
CREATE INDEX idx_igclocale_f2 ON igclocale (lid);

-- map locations
CREATE TABLE igcgeo (
  loctype VARCHAR(20),
  loccode VARCHAR(50),
  ploc VARCHAR(50),
  sloc VARCHAR(255),
  lat VARCHAR(30),
  lng VARCHAR(30)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcgeo_f1 ON igcgeo (loctype);

-- database types offered for new connections
CREATE TABLE igcdbh (
  tid VARCHAR(50) NOT NULL,
  drvcls VARCHAR(255),
  drvname VARCHAR(255),
  surl VARCHAR(255),
  mstat INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- older tables the patch chain still converts (no request code reads them)
CREATE TABLE igcdatapools (
  uid CHAR(17),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX idx_igcdatapools_f1 ON igcdatapools (uid);

CREATE TABLE igcsnap (
  uid CHAR(17),
  mid CHAR(17),
  eid CHAR(17),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcsnap_f1 ON igcsnap (eid);

CREATE TABLE igcsystemlogs (
  lid CHAR(17),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE UNIQUE INDEX idx_igcsystemlogs_f1 ON igcsystemlogs (lid);

CREATE TABLE igctables (
  uid CHAR(17),
  pid CHAR(17),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igctables_f1 ON igctables (uid);
CREATE INDEX idx_igctables_f2 ON igctables (pid);

CREATE TABLE igcum (
  uid CHAR(17),
  mdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcum_f1 ON igcum (uid);

CREATE TABLE igcudb (
  uid CHAR(17),
  mid CHAR(17),
  tname VARCHAR(100),
  mdate BIGINT,
  cdate BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcudb_f1 ON igcudb (uid, mid, tname);
CREATE INDEX idx_igcudb_f2 ON igcudb (mid);

CREATE TABLE igcudbauth (
  sid CHAR(17),
  mid CHAR(17)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX idx_igcudbauth_f1 ON igcudbauth (sid);
CREATE INDEX idx_igcudbauth_f2 ON igcudbauth (mid);

-- rows
INSERT INTO igcdbh (tid, drvcls, drvname, surl, mstat) VALUES
  ('oracle', 'oracle.jdbc.OracleDriver', 'Oracle Database', 'jdbc:oracle:thin:@<HOST>:<PORT>:<DB>', 1),
  ('mysql', 'com.mysql.cj.jdbc.Driver', 'MySQL Database', 'jdbc:mysql://<HOST>:<PORT>/<DB>', 1),
  ('mariadb', 'org.mariadb.jdbc.Driver', 'MariaDB Database', 'jdbc:mariadb://<HOST>:<PORT>/<DB>', 1),
  ('mssql', 'com.microsoft.sqlserver.jdbc.SQLServerDriver', 'Microsoft SQL Server', 'jdbc:sqlserver://<HOST>:<PORT>;databaseName=<DB>', 1),
  ('db2', 'com.ibm.db2.jcc.DB2Driver', 'IBM DB2', 'jdbc:db2://<HOST>:<PORT>/<DB>', 1),
  ('postgresql', 'org.postgresql.Driver', 'PostgreSQL Database', 'jdbc:postgresql://<HOST>:<PORT>/<DB>', 1),
  ('mongodb', '-', 'MongoDB NoSQL Database', '-', 1),
  ('exasol', 'com.exasol.jdbc.EXADriver', 'Exasol InMemory Database', 'jdbc:exa:<HOST>:<PORT>;schema=<DB>', 1);

INSERT INTO igcserver (pname, content, mdate) VALUES
  ('VERSION', '3.61', UNIX_TIMESTAMP() * 1000),
  ('ProductVersion', '3.61', UNIX_TIMESTAMP() * 1000);
