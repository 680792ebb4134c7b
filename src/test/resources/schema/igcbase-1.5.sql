CREATE TABLE igcserver (pname VARCHAR(50), content VARCHAR(1000), updatedate CHAR(14));
INSERT INTO igcserver VALUES ('VERSION','1.5','20100101000000');
CREATE TABLE igcmc (uid1 INT, uid2 INT, pid1 INT, pid2 INT, sid1 INT, sid2 INT, mid1 INT, mid2 INT, mctype INT, seq INT, cname VARCHAR(100), updatedate CHAR(14), content VARCHAR(1000), pstatus INT, node VARCHAR(1000), description VARCHAR(1000), memo VARCHAR(100));
INSERT INTO igcmc VALUES (1,2,0,0,5,6,5,6,0,0,'Root','20100101000000','<smsg/>',1,'NODE','d',NULL),
 (3,4,1,2,5,6,5,6,1,0,'Folder','20100102000000','<smsg/>',1,'NODE@00000001-00000002','d',NULL),
 (7,8,3,4,5,6,5,6,10,0,'AAAAAAA-BBBBBBB_x','20100102000000','<smsg><item a=''1''/></smsg>',1,'NODE@00000001-00000002@00000003-00000004','d',NULL),
 (7,8,3,4,5,6,5,6,10,1,'AAAAAAA-BBBBBBB_x','20100102000000','more',1,'NODE@00000001-00000002@00000003-00000004','d',NULL),
 (7,8,3,4,5,6,5,6,10,0,'AAAAAAA-BBBBBBB_x','20100103000000','<smsg><item a=''8''/></smsg>',8,'NODE@00000001-00000002@00000003-00000004','d',NULL);
CREATE TABLE igcmcd (uid1 INT, uid2 INT, pid1 INT, pid2 INT, seq INT, updatedate CHAR(14), content VARCHAR(1000), pstatus INT, node VARCHAR(1000));
INSERT INTO igcmcd VALUES (7,8,3,4,0,"20100102000000","ext",1,"NODE@00000001-00000002");
CREATE TABLE igcusers (uid1 INT, uid2 INT, gid1 INT, gid2 INT, pid1 INT, pid2 INT, userid VARCHAR(100), uname VARCHAR(100), upasswd VARCHAR(255), email VARCHAR(255), active INT, node VARCHAR(1000), updatedate CHAR(14));
INSERT INTO igcusers VALUES (5,6,9,9,1,2,'admin','Admin','x','a@b',1,'NODE','20100101000000');
CREATE TABLE igcdepts (gid1 INT, gid2 INT, pid1 INT, pid2 INT, mid1 INT, mid2 INT, dname VARCHAR(100), node VARCHAR(1000), description VARCHAR(1000), updatedate CHAR(14));
INSERT INTO igcdepts VALUES (9,9,0,0,5,6,'Dept','NODE','', '20100101000000');
CREATE TABLE igcduty (sid1 INT, sid2 INT, dname VARCHAR(100), pstatus INT, dutytype CHAR(1), description VARCHAR(1000), node VARCHAR(1000), updatedate CHAR(14));
INSERT INTO igcduty VALUES (11,12,'Admins',1,'A','','NODE','20100101000000');
CREATE TABLE igcuserduty (uid1 INT, uid2 INT, sid1 INT, sid2 INT);
INSERT INTO igcuserduty VALUES (5,6,11,12);
CREATE TABLE igcobjectauth (uid1 INT NOT NULL, uid2 INT NOT NULL, sid1 INT NOT NULL, sid2 INT NOT NULL, writable CHAR(1), c_manage CHAR(1), PRIMARY KEY (uid1,uid2,sid1,sid2));
INSERT INTO igcobjectauth VALUES (3,4,11,12,'T','T');
CREATE TABLE igcdlog (uid1 INT, uid2 INT, mid1 INT, mid2 INT, eid1 INT, eid2 INT, userid VARCHAR(100), rcpt VARCHAR(100), cname VARCHAR(100), mctype INT, content VARCHAR(1000), pstatus INT, seq INT, title VARCHAR(255), message VARCHAR(1000), updatedate CHAR(14));
CREATE TABLE igcslog (uid1 INT, uid2 INT, mid1 INT, mid2 INT, eid1 INT, eid2 INT, userid VARCHAR(100), cname VARCHAR(100), mctype INT, content VARCHAR(1000), pstatus INT, seq INT, title VARCHAR(255), message VARCHAR(1000), updatedate CHAR(14));
CREATE TABLE igctlog (uid1 INT, uid2 INT, tid1 INT, tid2 INT, userid VARCHAR(100), content VARCHAR(1000), pstatus INT, updatedate CHAR(14));
CREATE TABLE igclu (uid1 INT, uid2 INT, mid1 INT, mid2 INT, pstatus INT, updatedate CHAR(14));
CREATE TABLE igcfab (uid1 INT, uid2 INT, pid1 INT, pid2 INT, fatype VARCHAR(10), updatedate CHAR(14));
CREATE TABLE igctrashbin (uid1 INT, uid2 INT, pid1 INT, pid2 INT, updatedate CHAR(14));
CREATE TABLE igcinst (uid1 INT, uid2 INT, mid1 INT, mid2 INT, iid1 INT, iid2 INT, updatedate CHAR(14), createdate CHAR(8), createtime CHAR(6));
INSERT INTO igcinst VALUES (7,8,5,6,1,1,'20100102000000','20100101','123000');
CREATE TABLE igcinstl (uid1 INT, uid2 INT, mid1 INT, mid2 INT, iid1 INT, iid2 INT, updatedate CHAR(14), createdate CHAR(8), createtime CHAR(6));
CREATE TABLE igclexp (LUID INT, uid1 INT, uid2 INT, mid1 INT, mid2 INT, lname VARCHAR(255), fext VARCHAR(20), updatedate CHAR(14));
CREATE TABLE igclimp (LUID INT, uid1 INT, uid2 INT, mid1 INT, mid2 INT, lname VARCHAR(255), fext VARCHAR(20), updatedate CHAR(14));
CREATE TABLE igcelog (uid1 INT, uid2 INT, mid1 INT, mid2 INT, lid1 INT, lid2 INT, pstatus INT, updatedate CHAR(14));
CREATE TABLE igcrelation (uid1 INT, uid2 INT, rid1 INT, rid2 INT, updatedate CHAR(14));
INSERT INTO igcrelation VALUES (7,8,3,4,'20100101000000');
CREATE TABLE igcsnap (uid1 INT, uid2 INT, mid1 INT, mid2 INT, eid1 INT, eid2 INT, updatedate CHAR(14));
CREATE TABLE igcsystemlogs (lid1 INT, lid2 INT, updatedate CHAR(14));
CREATE TABLE igctables (uid1 INT, uid2 INT, pid1 INT, pid2 INT, updatedate CHAR(14));
CREATE TABLE igcum (uid1 INT, uid2 INT, updatedate CHAR(14));
CREATE TABLE igcdatapools (uid1 INT, uid2 INT, updatedate CHAR(14));
CREATE TABLE igclocale (uid1 INT, uid2 INT, lid1 INT, lid2 INT);
CREATE TABLE igcudb (uid1 INT, uid2 INT, mid1 INT, mid2 INT, tname VARCHAR(100), upddate CHAR(14), cpddate CHAR(14));
CREATE TABLE igcudbauth (sid1 INT, sid2 INT, mid1 INT, mid2 INT);
CREATE TABLE igcplog (uid1 INT, uid2 INT, mid1 INT, mid2 INT, content VARCHAR(1000), seq INT, statuscode VARCHAR(20), upddate CHAR(14), crddate CHAR(14));
CREATE TABLE igcsm (uid1 INT, uid2 INT, sid1 INT, sid2 INT, cnts VARCHAR(1000), uptdate CHAR(14), crtdate CHAR(14));
CREATE TABLE igchelp (pid VARCHAR(100), lang VARCHAR(10), title VARCHAR(255), hctype VARCHAR(10), content VARCHAR(1000), pstatus INT, seq INT, updatedate CHAR(14));
CREATE TABLE igcappoption (optype VARCHAR(50), pstatus INT, seq INT, content VARCHAR(1000), updatedate CHAR(14));
INSERT INTO igcappoption VALUES ('ReportStyle',1,0,'<item/>','20100101000000');
