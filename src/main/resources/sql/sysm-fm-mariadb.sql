-- Fault/alarm management (fm) schema for MariaDB (10.11): tables and the discharge procedures.
-- Load into an empty database:  mariadb <db> < sysm-fm-mariadb.sql
-- Ids are case-sensitive (utf8mb4_bin); times are DATETIME (never TIMESTAMP: the code binds Timestamp(0)).
-- The tables of the configuration, code and security services (cm, code, auc) follow the procedures.
-- Configuration-dependent columns: one MO_DIMENSIONn/DIMENSION_PATHn pair per configured MO dimension
-- (2 provided); extension columns (SYSM_CD_ALARM_EXTEND_DEFINE.FIELD_NAME) are added with their define row,
-- to all alarm-shaped tables of both modes (the one define table serves both) in the same order
-- (the discharge procedures copy rows with SELECT *).

-- Alarm-shaped tables: active, history, ignored (filtered), detail (raw events), test; one shared column set.
CREATE TABLE SYSM_RD_ALARM (
  ALARM_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  MO_ID VARCHAR(255), SOURCE VARCHAR(255), ALARM_CODE VARCHAR(255), ALARM_CONTENT VARCHAR(4000),
  ALARM_ORIGINALGRADE INT, ALARM_CURRENTGRADE INT,
  ALARM_FIRSTOCCURTIME DATETIME, ALARM_LASTOCCURTIME DATETIME, ALARM_RECEIVETIME DATETIME, ALARM_FIRST_RECEIVETIME DATETIME,
  ALARM_COUNT INT, ALARM_STATE INT,
  ALARM_DISCHARGEUSER VARCHAR(255), ALARM_DISCHARGETIME DATETIME, METHOD TEXT,
  WORK_ID VARCHAR(255), WORK_STATUS VARCHAR(255),
  OWNER_ID VARCHAR(64) COLLATE utf8mb4_bin, MAIN INT, CATEGORY INT,
  CASE_ID VARCHAR(255), CREATOR_ID VARCHAR(255), CREATOR_TYPE INT, ADDITIONAL_INFO TEXT,
  PATH VARCHAR(1000), MO_STATE VARCHAR(64), MO_TYPE TEXT, TYPE_PATH TEXT, SID VARCHAR(64),
  ACK_TIME DATETIME, FIRST_ACK_TIME DATETIME, ACK_PERSON VARCHAR(255), ACK_STATUS INT DEFAULT 0, ACK_COMMENT TEXT,
  DURATION_TOTAL BIGINT, DURATION_COLLECT BIGINT, DURATION_TRANSMIT BIGINT, DURATION_DATA_PROCESS BIGINT,
  PROCESS_TIME TEXT, PROCESS_DETAIL TEXT,
  MONTH INT, IGNORE_TYPE INT, IGNORE_RULE VARCHAR(255), TEST_ID VARCHAR(255),
  MO_DIMENSION0 TEXT, DIMENSION_PATH0 TEXT, MO_DIMENSION1 TEXT, DIMENSION_PATH1 TEXT,
  PRIMARY KEY (ALARM_ID),
  KEY IX_SYSM_RD_ALARM_DEDUP (MO_ID, SOURCE, ALARM_CODE, ALARM_STATE, ALARM_LASTOCCURTIME),
  KEY IX_SYSM_RD_ALARM_OWNER (OWNER_ID),
  KEY IX_SYSM_RD_ALARM_LAST (ALARM_LASTOCCURTIME),
  KEY IX_SYSM_RD_ALARM_PATH (PATH(255)),
  KEY IX_SYSM_RD_ALARM_WORK (WORK_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_RD_ALARM_HIS    LIKE SYSM_RD_ALARM;
CREATE INDEX IX_SYSM_RD_ALARM_HIS_SID ON SYSM_RD_ALARM_HIS (SID);
CREATE TABLE SYSM_RD_ALARM_IGNORE LIKE SYSM_RD_ALARM;
CREATE TABLE SYSM_RD_ALARM_DETAIL LIKE SYSM_RD_ALARM;
CREATE TABLE SYSM_TD_ALARM        LIKE SYSM_RD_ALARM;

-- Forecast twins of the alarm-shaped tables.
CREATE TABLE SYSM_RD_FCT          LIKE SYSM_RD_ALARM;
CREATE TABLE SYSM_RD_FCT_HIS      LIKE SYSM_RD_ALARM_HIS;
CREATE TABLE SYSM_RD_FCT_IGNORE   LIKE SYSM_RD_ALARM;
CREATE TABLE SYSM_RD_FCT_DETAIL   LIKE SYSM_RD_ALARM;
CREATE TABLE SYSM_TD_FCT          LIKE SYSM_RD_ALARM;

-- Alarm / forecast tracks (operation log); the MySQL track manager relies on AUTO_INCREMENT ids.
CREATE TABLE SYSM_RD_ALARM_TRACK (
  ID BIGINT NOT NULL AUTO_INCREMENT, RECORD_TIME DATETIME,
  ALARM_ID VARCHAR(64) COLLATE utf8mb4_bin, DETAIL_ID VARCHAR(64) COLLATE utf8mb4_bin,
  ATTRIBUTE INT, OLD_VALUE VARCHAR(1000), NEW_VALUE VARCHAR(1000), OPERATION INT,
  RULE_ID VARCHAR(255), RULE_STRATEGY VARCHAR(255), OPERATOR_ID VARCHAR(255), REMARK TEXT, MONTH INT,
  PRIMARY KEY (ID),
  KEY IX_SYSM_RD_ALARM_TRACK_ALARM (ALARM_ID, OPERATION)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_RD_FCT_TRACK LIKE SYSM_RD_ALARM_TRACK;

-- Per-user alarm-list refresh parameters ('*' = default row).
CREATE TABLE SYSM_CD_ALARM_REFRESH (
  USER_ID VARCHAR(255) NOT NULL, REFRESH_COUNT INT, SHOW_COUNT_DOWN INT,
  PRIMARY KEY (USER_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Grade redefinition rules and their strategies (alarm and forecast).
CREATE TABLE SYSM_CD_ALARM_REDEFINE_RULE (
  RULE_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, MO_ID VARCHAR(255), TYPE VARCHAR(4000), CAPTION VARCHAR(255),
  SOURCE VARCHAR(255), CODE VARCHAR(255), STATE INT, CONTENT VARCHAR(4000), INCLUDECHILDREN INT, USER_ID VARCHAR(255),
  REG_EXPR INT, GRADES VARCHAR(255), CHECK_TIME VARCHAR(1000), MAP_GRADE INT, PRIORITY INT, RECORD_TIME DATETIME,
  REMARK VARCHAR(4000), RELATIVE_DEFINE INT, ATTRCONDITIONS TEXT,
  PRIMARY KEY (RULE_ID),
  KEY IX_SYSM_CD_ALARM_REDEFINE_RULE_MO (MO_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_FCT_REDEFINE_RULE LIKE SYSM_CD_ALARM_REDEFINE_RULE;
CREATE TABLE SYSM_CD_ALARM_REDEFINE_STRA (
  RULE_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, PRIORITY INT, STRATEGY INT, COUNT INT, TARGET VARCHAR(1000),
  REPEAT_TIME INT, LIMIT_TIME INT, TARGET_GRADE INT, TARGET_CONTENT VARCHAR(4000), TARGET_CODE VARCHAR(255),
  TARGET_SOURCE VARCHAR(255), RELATIVE_DEFINE INT,
  KEY IX_SYSM_CD_ALARM_REDEFINE_STRA_RULE (RULE_ID, PRIORITY)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_FCT_REDEFINE_STRA LIKE SYSM_CD_ALARM_REDEFINE_STRA;

-- Unite (merge) keyword rules (alarm and forecast).
CREATE TABLE SYSM_CD_ALARM_UNITE_RULE (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, ALARM_KEYWORD VARCHAR(1000), ATTRCONDITIONS TEXT, MO_ID VARCHAR(255),
  TYPE VARCHAR(4000), FOR_CHILD INT, USER_ID VARCHAR(255), MODIFY_TIME DATETIME, REG_EXPR INT,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_FCT_UNITE_RULE LIKE SYSM_CD_ALARM_UNITE_RULE;

-- Alarm codes/advice and the MO-to-code references (alarm and forecast).
CREATE TABLE SYSM_CD_ALARM_CODE (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, SOURCE VARCHAR(255), CODE VARCHAR(255), DESCRIPTION TEXT, ADVICE TEXT,
  PATTERN VARCHAR(1000), TITLE VARCHAR(255),
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_FCT_CODE LIKE SYSM_CD_ALARM_CODE;
CREATE TABLE SYSM_RD_ALARM_REF (
  MO_ID VARCHAR(255), TYPE VARCHAR(255), SOURCE VARCHAR(255), CODE VARCHAR(255),
  KEY IX_SYSM_RD_ALARM_REF_MO (MO_ID),
  KEY IX_SYSM_RD_ALARM_REF_TYPE (TYPE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_RD_FCT_REF LIKE SYSM_RD_ALARM_REF;

-- Discharge (auto-clear) rules (alarm and forecast); the time columns hold encoded strings, not times.
CREATE TABLE SYSM_CD_ALARM_DISCHARGE_RULE (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, STATUS INT, CREATE_TIME DATETIME, MODIFY_TIME DATETIME,
  DESCRIPTION VARCHAR(1000), MO_PATH_INCLUDE TEXT, MO_PATH_EXCLUDE TEXT, ALARM_GRADE VARCHAR(255),
  ALARM_ACK_STATUS VARCHAR(255), ALARM_TRANS_STATUS INT, ALARM_CATEGORY VARCHAR(255), ALARM_SOURCE VARCHAR(1000),
  ALARM_CODE VARCHAR(1000), ALARM_FIRSTOCCURTIME VARCHAR(255), ALARM_LASTOCCURTIME VARCHAR(255),
  WORK_STATUS VARCHAR(1000), DISCHARGE_METHOD VARCHAR(1000), DISCHARGE_USER VARCHAR(1000),
  DISCHARGE_SCHEDULE VARCHAR(255), INCLUDE_ATTACH INT,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_FCT_DISCHARGE_RULE LIKE SYSM_CD_ALARM_DISCHARGE_RULE;

-- Alarm owner rules (Hibernate AlarmOwnerRuleEntity: column = property name; primitives NOT NULL).
CREATE TABLE SYSM_CD_ALARM_OWNER (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, USERID VARCHAR(255), OWNERS TEXT, INCLUDEPATHS TEXT,
  SOURCE VARCHAR(255), CODE VARCHAR(255), MINIGRADE INT NOT NULL DEFAULT 0, MOSTATE VARCHAR(255),
  CONTENTPATTERN VARCHAR(1000), LOGICMODE TINYINT(1) NOT NULL DEFAULT 0, CHECKERNAMES VARCHAR(1000),
  CODEIDS VARCHAR(1000), MOCAPTIONS TEXT, REMARK VARCHAR(1000), ALARMCONTENT VARCHAR(1000),
  ALARMCONTENTREG TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Extension column definitions (FIELD_NAME must be a column of the alarm-shaped tables).
CREATE TABLE SYSM_CD_ALARM_EXTEND_DEFINE (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, NAME VARCHAR(255), TYPE INT, FIELD_NAME VARCHAR(64),
  CLASS_INFO VARCHAR(255), DEFAULT_VALUE VARCHAR(255), MODEL VARCHAR(255), AUTOSETMODE INT,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Custom alarm views and their authorisation (one row per view); QUERY_SQL is pasted into WHERE clauses.
CREATE TABLE SYSM_CD_ALARM_CUSTOM_VIEW (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, NAME VARCHAR(255), TYPE INT, STATUS INT, OWNER_ID VARCHAR(255),
  CREATE_TIME DATETIME, MODIFY_TIME DATETIME, DESCRIPTION VARCHAR(1000), MO_PATH_INCLUDE TEXT, MO_PATH_EXCLUDE TEXT,
  MO_TYPE TEXT, ALARM_TYPE INT, ALARM_GRADE VARCHAR(255), ALARM_STATE INT, ALARM_ACK_STATUS INT,
  ALARM_TRANS_STATUS INT, ALARM_CATEGORY VARCHAR(255), ALARM_SOURCE VARCHAR(1000), ALARM_CODE VARCHAR(1000),
  WORK_STATUS VARCHAR(1000), ALARM_OCCUR_TIME VARCHAR(255), ALARM_DISCHARGE_TIME VARCHAR(255), QUERY_SQL TEXT,
  ALARM_PAGE_SIZE INT,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE SYSM_CD_ALARM_CUSTOM_VIEW_AUTH (
  VIEW_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, ALLOW_PERSON TEXT, ALLOW_ORGANIZATION TEXT, ALLOW_WORKGROUP TEXT,
  OPERATOR_ID VARCHAR(255), OPERATION_TIME DATETIME,
  PRIMARY KEY (VIEW_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- MO tree-move log (written by the CM side, read by the alarm path manager).
CREATE TABLE SYSM_RD_MOVENODE_RECORD_DETAIL (
  RECORD_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, OLD_PATH VARCHAR(1000), NEW_PATH VARCHAR(1000),
  KEY IX_SYSM_RD_MOVENODE_RECORD_DETAIL_RID (RECORD_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;


-- ---------------------------------------------------------------------------------------------------------
-- Discharge procedures. They move the matching ACTIVE rows into the history table (ALARM_STATE=1,
-- ALARM_DISCHARGEUSER, ALARM_DISCHARGETIME=NOW(), METHOD, SID) and delete them from the active table.
-- Lists arrive joined with '\n' (a trailing '\n' is ignored); source/code are ';'-lists as in the Java filter.
-- NULL = no condition; a NULL time = no bound. The sid (INOUT) is generated with UUID() when NULL or ''.
-- P_SYSM_FM_SPLIT_LIST and P_SYSM_FM_DISCHARGE are internal helpers of the four public procedures.
-- ---------------------------------------------------------------------------------------------------------
DELIMITER //

-- Split p_list on p_sep into the session temporary table TMP_SYSM_FM_LIST (K = p_kind).
-- '\n': one trailing separator is dropped, every other item is kept (also ''), e.g. 'a\nb\n' -> a, b.
-- ';' : like Java String.split(";"): trailing empty items are dropped, e.g. 'a;;b;' -> a, '', b.
CREATE OR REPLACE PROCEDURE P_SYSM_FM_SPLIT_LIST(IN p_kind INT, IN p_list LONGTEXT CHARACTER SET utf8mb4,
                                                 IN p_sep CHAR(1) CHARACTER SET utf8mb4)
BEGIN
  DECLARE v_rest LONGTEXT CHARACTER SET utf8mb4;
  DECLARE v_item LONGTEXT CHARACTER SET utf8mb4;
  DECLARE v_pos INT;
  IF p_list IS NOT NULL THEN
    SET v_rest = p_list;
    IF p_sep = ';' THEN
      WHILE CHAR_LENGTH(v_rest) > 0 AND RIGHT(v_rest, 1) = ';' DO
        SET v_rest = LEFT(v_rest, CHAR_LENGTH(v_rest) - 1);
      END WHILE;
    ELSEIF CHAR_LENGTH(v_rest) > 0 AND RIGHT(v_rest, 1) = p_sep THEN
      SET v_rest = LEFT(v_rest, CHAR_LENGTH(v_rest) - 1);
    END IF;
    -- a ';'-list made only of separators has no item (matches nothing); an empty '\n'-list is the item ''
    IF p_sep <> ';' OR CHAR_LENGTH(v_rest) > 0 THEN
      split_loop: LOOP
        SET v_pos = LOCATE(p_sep, v_rest);
        IF v_pos = 0 THEN
          SET v_item = v_rest;
        ELSE
          SET v_item = LEFT(v_rest, v_pos - 1);
          SET v_rest = SUBSTRING(v_rest, v_pos + 1);
        END IF;
        -- V / VB: item compared with VARCHAR(<=255) columns (VB binary, for ids); P: path; N: number.
        -- An item too long for its column can never match and is stored as NULL.
        INSERT INTO TMP_SYSM_FM_LIST (K, V, VB, P, N)
          VALUES (p_kind, IF(CHAR_LENGTH(v_item) <= 255, v_item, NULL), IF(CHAR_LENGTH(v_item) <= 255, v_item, NULL),
                  IF(CHAR_LENGTH(v_item) <= 1000, v_item, NULL),
                  IF(v_item REGEXP '^[-+]?[0-9]{1,18}$', CAST(v_item AS SIGNED), NULL));
        IF v_pos = 0 THEN
          LEAVE split_loop;
        END IF;
      END LOOP;
    END IF;
  END IF;
END//

-- Common body. p_mode 0 = SYSM_RD_ALARM -> SYSM_RD_ALARM_HIS, otherwise SYSM_RD_FCT -> SYSM_RD_FCT_HIS.
-- Conditions (as the MySQL filter builder): source/code in the ';'-list; ALARM_LASTOCCURTIME >= start;
-- ALARM_FIRSTOCCURTIME <= end; ALARM_CURRENTGRADE >= grade; ALARM_CONTENT LIKE '%content%' (''=none);
-- WORK_ID = work id; ALARM_CURRENTGRADE / MO_ID / CASE_ID / ALARM_ID / ACK_STATUS / WORK_STATUS in their lists;
-- PATH = p OR PATH LIKE 'p.%' for one of the paths; ALARM_FIRSTOCCURTIME >= / < first begin / end;
-- ALARM_LASTOCCURTIME >= / < last begin / end; include-fwd 1: WORK_ID IS NULL, 2: WORK_ID IS NOT NULL.
-- include attach 1: the active alarms whose OWNER_ID is one of the matched alarms are discharged too.
-- p_result = rows moved (matched + attached); p_count = rows matched by the conditions (without attached).
CREATE OR REPLACE PROCEDURE P_SYSM_FM_DISCHARGE(
  IN p_mode INT,
  IN p_source TEXT CHARACTER SET utf8mb4, IN p_code TEXT CHARACTER SET utf8mb4,
  IN p_start_time DATETIME(6), IN p_end_time DATETIME(6), IN p_grade INT,
  IN p_content TEXT CHARACTER SET utf8mb4, IN p_work_id VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_grades TEXT CHARACTER SET utf8mb4, IN p_mo_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_paths LONGTEXT CHARACTER SET utf8mb4, IN p_case_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_alarm_ids LONGTEXT CHARACTER SET utf8mb4, IN p_user VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_method TEXT CHARACTER SET utf8mb4, IN p_include_attach INT, IN p_ack_status TEXT CHARACTER SET utf8mb4,
  IN p_first_begin DATETIME(6), IN p_first_end DATETIME(6), IN p_last_begin DATETIME(6), IN p_last_end DATETIME(6),
  IN p_include_fwd INT, IN p_work_status TEXT CHARACTER SET utf8mb4,
  OUT p_result INT, INOUT p_sid VARCHAR(64) CHARACTER SET utf8mb4, OUT p_count INT)
BEGIN
  DECLARE v_tx INT DEFAULT 0;                 -- 1 = own transaction, 2 = savepoint in the caller's one
  DECLARE v_now DATETIME DEFAULT NOW();
  DECLARE v_source, v_code, v_grades, v_mo_ids, v_paths, v_case_ids, v_alarm_ids, v_ack, v_work_status BOOLEAN;
  DECLARE v_fwd INT DEFAULT IFNULL(p_include_fwd, 0);
  DECLARE v_moved INT DEFAULT 0;
  DECLARE EXIT HANDLER FOR SQLEXCEPTION
  BEGIN
    IF v_tx = 1 THEN ROLLBACK; ELSEIF v_tx = 2 THEN ROLLBACK TO SAVEPOINT SP_SYSM_FM_DISCHARGE; END IF;
    RESIGNAL;
  END;

  IF p_sid IS NULL OR p_sid = '' THEN
    SET p_sid = UUID();
  END IF;
  SET p_result = 0, p_count = 0;
  SET v_source = (p_source IS NOT NULL AND p_source <> ''), v_code = (p_code IS NOT NULL AND p_code <> ''),
      v_grades = p_grades IS NOT NULL, v_mo_ids = p_mo_ids IS NOT NULL, v_paths = p_paths IS NOT NULL,
      v_case_ids = p_case_ids IS NOT NULL, v_alarm_ids = p_alarm_ids IS NOT NULL,
      v_ack = p_ack_status IS NOT NULL, v_work_status = p_work_status IS NOT NULL;

  -- Session work tables (dropped again at the end; a leftover of a failed call is replaced here).
  DROP TEMPORARY TABLE IF EXISTS TMP_SYSM_FM_LIST;
  DROP TEMPORARY TABLE IF EXISTS TMP_SYSM_FM_IDS;
  -- (short, indexable columns: the IN (subquery) conditions below are then materialized once per call)
  CREATE TEMPORARY TABLE TMP_SYSM_FM_LIST (
    K INT NOT NULL, V VARCHAR(255) CHARACTER SET utf8mb4, VB VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin,
    P VARCHAR(1000) CHARACTER SET utf8mb4, N BIGINT, KEY (K)) ENGINE=InnoDB;
  CREATE TEMPORARY TABLE TMP_SYSM_FM_IDS (
    ALARM_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL, HIT TINYINT NOT NULL, PRIMARY KEY (ALARM_ID)) ENGINE=InnoDB;
  CALL P_SYSM_FM_SPLIT_LIST(1, IF(v_source, p_source, NULL), ';');
  CALL P_SYSM_FM_SPLIT_LIST(2, IF(v_code, p_code, NULL), ';');
  CALL P_SYSM_FM_SPLIT_LIST(8, p_grades, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(9, p_mo_ids, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(10, p_paths, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(11, p_case_ids, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(12, p_alarm_ids, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(16, p_ack_status, CHAR(10 USING utf8mb4));
  CALL P_SYSM_FM_SPLIT_LIST(22, p_work_status, CHAR(10 USING utf8mb4));

  -- 1. Select the ids (matched rows, then attached ones). In autocommit mode this runs before the
  --    transaction, so the scan of the active table keeps its read locks only for the statement.
  INSERT INTO TMP_SYSM_FM_IDS (ALARM_ID, HIT)
  SELECT A.ALARM_ID, 1
    FROM (SELECT ALARM_ID, SOURCE, ALARM_CODE, ALARM_CONTENT, ALARM_CURRENTGRADE, ALARM_FIRSTOCCURTIME, ALARM_LASTOCCURTIME,
                  WORK_ID, WORK_STATUS, MO_ID, PATH, CASE_ID, ACK_STATUS FROM SYSM_RD_ALARM WHERE p_mode = 0
          UNION ALL SELECT ALARM_ID, SOURCE, ALARM_CODE, ALARM_CONTENT, ALARM_CURRENTGRADE, ALARM_FIRSTOCCURTIME, ALARM_LASTOCCURTIME,
                  WORK_ID, WORK_STATUS, MO_ID, PATH, CASE_ID, ACK_STATUS FROM SYSM_RD_FCT WHERE p_mode <> 0) A
   WHERE (NOT v_source OR A.SOURCE IN (SELECT V FROM TMP_SYSM_FM_LIST WHERE K = 1))
     AND (NOT v_code OR A.ALARM_CODE IN (SELECT V FROM TMP_SYSM_FM_LIST WHERE K = 2))
     AND (p_start_time IS NULL OR A.ALARM_LASTOCCURTIME >= p_start_time)
     AND (p_end_time IS NULL OR A.ALARM_FIRSTOCCURTIME <= p_end_time)
     AND (p_grade IS NULL OR A.ALARM_CURRENTGRADE >= p_grade)
     AND (p_content IS NULL OR p_content = '' OR A.ALARM_CONTENT LIKE CONCAT('%', p_content, '%'))
     AND (p_work_id IS NULL OR A.WORK_ID = p_work_id)
     AND (NOT v_grades OR A.ALARM_CURRENTGRADE IN (SELECT N FROM TMP_SYSM_FM_LIST WHERE K = 8))
     AND (NOT v_mo_ids OR A.MO_ID IN (SELECT V FROM TMP_SYSM_FM_LIST WHERE K = 9))
     AND (NOT v_paths OR EXISTS (SELECT 1 FROM TMP_SYSM_FM_LIST L WHERE L.K = 10
                                  AND (A.PATH = L.P OR A.PATH LIKE CONCAT(L.P, '.%'))))
     AND (NOT v_case_ids OR A.CASE_ID IN (SELECT V FROM TMP_SYSM_FM_LIST WHERE K = 11))
     AND (NOT v_alarm_ids OR A.ALARM_ID IN (SELECT VB FROM TMP_SYSM_FM_LIST WHERE K = 12))
     AND (NOT v_ack OR A.ACK_STATUS IN (SELECT N FROM TMP_SYSM_FM_LIST WHERE K = 16))
     AND (p_first_begin IS NULL OR A.ALARM_FIRSTOCCURTIME >= p_first_begin)
     AND (p_first_end IS NULL OR A.ALARM_FIRSTOCCURTIME < p_first_end)
     AND (p_last_begin IS NULL OR A.ALARM_LASTOCCURTIME >= p_last_begin)
     AND (p_last_end IS NULL OR A.ALARM_LASTOCCURTIME < p_last_end)
     AND (v_fwd <> 1 OR A.WORK_ID IS NULL)
     AND (v_fwd <> 2 OR A.WORK_ID IS NOT NULL)
     AND (NOT v_work_status OR A.WORK_STATUS IN (SELECT V FROM TMP_SYSM_FM_LIST WHERE K = 22));
  SET p_count = ROW_COUNT();
  IF p_include_attach = 1 THEN
    INSERT INTO TMP_SYSM_FM_IDS (ALARM_ID, HIT)
    SELECT A.ALARM_ID, 0
      FROM (SELECT ALARM_ID, OWNER_ID FROM SYSM_RD_ALARM WHERE p_mode = 0
            UNION ALL SELECT ALARM_ID, OWNER_ID FROM SYSM_RD_FCT WHERE p_mode <> 0) A
     WHERE A.OWNER_ID IN (SELECT ALARM_ID FROM TMP_SYSM_FM_IDS)
       AND A.ALARM_ID NOT IN (SELECT ALARM_ID FROM TMP_SYSM_FM_IDS);
  END IF;

  -- 2. Move the rows: own transaction in autocommit mode, only a savepoint inside a caller's transaction.
  IF @@autocommit = 1 AND @@in_transaction = 0 THEN
    START TRANSACTION;
    SET v_tx = 1;
  ELSE
    SAVEPOINT SP_SYSM_FM_DISCHARGE;
    SET v_tx = 2;
  END IF;
  IF p_mode = 0 THEN
    -- mark (and lock, in id order, only these rows) the rows, copy them to history, delete them
    UPDATE TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_ALARM A ON A.ALARM_ID = T.ALARM_ID
       SET A.ALARM_STATE = 1, A.ALARM_DISCHARGEUSER = p_user, A.ALARM_DISCHARGETIME = v_now,
           A.METHOD = p_method, A.SID = p_sid;
    INSERT INTO SYSM_RD_ALARM_HIS SELECT A.* FROM TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_ALARM A ON A.ALARM_ID = T.ALARM_ID;
    SET v_moved = ROW_COUNT();
    DELETE A FROM TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_ALARM A ON A.ALARM_ID = T.ALARM_ID;
  ELSE
    UPDATE TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_FCT A ON A.ALARM_ID = T.ALARM_ID
       SET A.ALARM_STATE = 1, A.ALARM_DISCHARGEUSER = p_user, A.ALARM_DISCHARGETIME = v_now,
           A.METHOD = p_method, A.SID = p_sid;
    INSERT INTO SYSM_RD_FCT_HIS SELECT A.* FROM TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_FCT A ON A.ALARM_ID = T.ALARM_ID;
    SET v_moved = ROW_COUNT();
    DELETE A FROM TMP_SYSM_FM_IDS T STRAIGHT_JOIN SYSM_RD_FCT A ON A.ALARM_ID = T.ALARM_ID;
  END IF;

  IF v_tx = 1 THEN
    COMMIT;
  ELSE
    RELEASE SAVEPOINT SP_SYSM_FM_DISCHARGE;
  END IF;
  SET v_tx = 0;
  SET p_result = v_moved;
  DROP TEMPORARY TABLE IF EXISTS TMP_SYSM_FM_LIST;
  DROP TEMPORARY TABLE IF EXISTS TMP_SYSM_FM_IDS;
END//

-- Called by AlarmManager(MySQL)Impl.dischargeAlarmSub (19 parameters). The work id decides the forwarded
-- alarms: NULL = only alarms without a work id (WORK_ID IS NULL), otherwise WORK_ID = p_work_id.
-- Ack status -1 (or NULL) = any. 17 = rows moved, 18 = sid (INOUT), 19 = rows matched (without attached).
CREATE OR REPLACE PROCEDURE P_SYSM_DISCHARGE_ALARMS_1(
  IN p_source TEXT CHARACTER SET utf8mb4, IN p_code TEXT CHARACTER SET utf8mb4,
  IN p_start_time DATETIME(6), IN p_end_time DATETIME(6), IN p_grade INT,
  IN p_content TEXT CHARACTER SET utf8mb4, IN p_work_id VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_grades TEXT CHARACTER SET utf8mb4, IN p_mo_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_paths LONGTEXT CHARACTER SET utf8mb4, IN p_case_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_alarm_ids LONGTEXT CHARACTER SET utf8mb4, IN p_caller VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_method TEXT CHARACTER SET utf8mb4, IN p_include_attach INT, IN p_ack_status INT,
  OUT p_result INT, INOUT p_sid VARCHAR(64) CHARACTER SET utf8mb4, OUT p_count INT)
BEGIN
  CALL P_SYSM_FM_DISCHARGE(0, p_source, p_code, p_start_time, p_end_time, p_grade, p_content, p_work_id,
       p_grades, p_mo_ids, p_paths, p_case_ids, p_alarm_ids, p_caller, p_method, p_include_attach,
       IF(p_ack_status IS NULL OR p_ack_status = -1, NULL, CAST(p_ack_status AS CHAR)),
       NULL, NULL, NULL, NULL, IF(p_work_id IS NULL, 1, 0), NULL,
       p_result, p_sid, p_count);
END//

CREATE OR REPLACE PROCEDURE P_SYSM_DISCHARGE_FCTS_1(
  IN p_source TEXT CHARACTER SET utf8mb4, IN p_code TEXT CHARACTER SET utf8mb4,
  IN p_start_time DATETIME(6), IN p_end_time DATETIME(6), IN p_grade INT,
  IN p_content TEXT CHARACTER SET utf8mb4, IN p_work_id VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_grades TEXT CHARACTER SET utf8mb4, IN p_mo_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_paths LONGTEXT CHARACTER SET utf8mb4, IN p_case_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_alarm_ids LONGTEXT CHARACTER SET utf8mb4, IN p_caller VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_method TEXT CHARACTER SET utf8mb4, IN p_include_attach INT, IN p_ack_status INT,
  OUT p_result INT, INOUT p_sid VARCHAR(64) CHARACTER SET utf8mb4, OUT p_count INT)
BEGIN
  CALL P_SYSM_FM_DISCHARGE(1, p_source, p_code, p_start_time, p_end_time, p_grade, p_content, p_work_id,
       p_grades, p_mo_ids, p_paths, p_case_ids, p_alarm_ids, p_caller, p_method, p_include_attach,
       IF(p_ack_status IS NULL OR p_ack_status = -1, NULL, CAST(p_ack_status AS CHAR)),
       NULL, NULL, NULL, NULL, IF(p_work_id IS NULL, 1, 0), NULL,
       p_result, p_sid, p_count);
END//

-- Called by AlarmDischargeManager(MySQL)Impl.dischargeAlarm (25 parameters, discharge rules). Work id ''
-- or NULL = no work-id condition; 21 = include-fwd (0 all, 1 WORK_ID IS NULL, 2 WORK_ID IS NOT NULL).
-- 23 = rows moved, 24 = sid (INOUT), 25 = rows matched (without attached).
CREATE OR REPLACE PROCEDURE P_SYSM_DISCHARGE_ALARMS_MAIN(
  IN p_source TEXT CHARACTER SET utf8mb4, IN p_code TEXT CHARACTER SET utf8mb4,
  IN p_start_time DATETIME(6), IN p_end_time DATETIME(6), IN p_grade INT,
  IN p_content TEXT CHARACTER SET utf8mb4, IN p_work_id VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_grades TEXT CHARACTER SET utf8mb4, IN p_mo_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_paths LONGTEXT CHARACTER SET utf8mb4, IN p_case_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_alarm_ids LONGTEXT CHARACTER SET utf8mb4, IN p_discharge_user VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_method TEXT CHARACTER SET utf8mb4, IN p_include_attach INT, IN p_ack_status TEXT CHARACTER SET utf8mb4,
  IN p_first_begin DATETIME(6), IN p_first_end DATETIME(6), IN p_last_begin DATETIME(6), IN p_last_end DATETIME(6),
  IN p_include_fwd INT, IN p_work_status TEXT CHARACTER SET utf8mb4,
  OUT p_result INT, INOUT p_sid VARCHAR(64) CHARACTER SET utf8mb4, OUT p_count INT)
BEGIN
  CALL P_SYSM_FM_DISCHARGE(0, p_source, p_code, p_start_time, p_end_time, p_grade, p_content, NULLIF(p_work_id, ''),
       p_grades, p_mo_ids, p_paths, p_case_ids, p_alarm_ids, p_discharge_user, p_method, p_include_attach,
       p_ack_status, p_first_begin, p_first_end, p_last_begin, p_last_end, p_include_fwd, p_work_status,
       p_result, p_sid, p_count);
END//

CREATE OR REPLACE PROCEDURE P_SYSM_DISCHARGE_FCTS_MAIN(
  IN p_source TEXT CHARACTER SET utf8mb4, IN p_code TEXT CHARACTER SET utf8mb4,
  IN p_start_time DATETIME(6), IN p_end_time DATETIME(6), IN p_grade INT,
  IN p_content TEXT CHARACTER SET utf8mb4, IN p_work_id VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_grades TEXT CHARACTER SET utf8mb4, IN p_mo_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_paths LONGTEXT CHARACTER SET utf8mb4, IN p_case_ids LONGTEXT CHARACTER SET utf8mb4,
  IN p_alarm_ids LONGTEXT CHARACTER SET utf8mb4, IN p_discharge_user VARCHAR(255) CHARACTER SET utf8mb4,
  IN p_method TEXT CHARACTER SET utf8mb4, IN p_include_attach INT, IN p_ack_status TEXT CHARACTER SET utf8mb4,
  IN p_first_begin DATETIME(6), IN p_first_end DATETIME(6), IN p_last_begin DATETIME(6), IN p_last_end DATETIME(6),
  IN p_include_fwd INT, IN p_work_status TEXT CHARACTER SET utf8mb4,
  OUT p_result INT, INOUT p_sid VARCHAR(64) CHARACTER SET utf8mb4, OUT p_count INT)
BEGIN
  CALL P_SYSM_FM_DISCHARGE(1, p_source, p_code, p_start_time, p_end_time, p_grade, p_content, NULLIF(p_work_id, ''),
       p_grades, p_mo_ids, p_paths, p_case_ids, p_alarm_ids, p_discharge_user, p_method, p_include_attach,
       p_ack_status, p_first_begin, p_first_end, p_last_begin, p_last_end, p_include_fwd, p_work_status,
       p_result, p_sid, p_count);
END//

DELIMITER ;

-- ---------------------------------------------------------------------------------------------------------
-- Tables of the services the fm module calls (cm, code, auc).
-- ---------------------------------------------------------------------------------------------------------

-- cm: managed objects. PATH is the dotted tree path ("1.2" for a top MO, "1.2.3.4" below it);
-- the owner of an MO is the MO whose PATH is its own PATH minus the last two segments.
-- ENABLE is 1 (monitored) or 0. STATE is a code of code type MO_STATE (SYSM_CD_CODE).
CREATE TABLE SYSM_RD_MO (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  CAPTION VARCHAR(255),
  FULL_CAPTION VARCHAR(1000),
  DN VARCHAR(1000),
  PATH VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  TYPE VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  STATE VARCHAR(64) NOT NULL DEFAULT '0',
  ENABLE INT NOT NULL DEFAULT 1,
  DESCRIPTION VARCHAR(1000),
  CURRENT_STATE_RULE_ID VARCHAR(64) COLLATE utf8mb4_bin,
  PRIMARY KEY (ID),
  UNIQUE KEY UK_SYSM_RD_MO_PATH (PATH),
  KEY IX_SYSM_RD_MO_TYPE (TYPE)
);

-- cm: MO attributes (name/value pairs).
CREATE TABLE SYSM_RD_ATTRIBUTE (
  MO_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  NAME VARCHAR(255) NOT NULL,
  VALUE VARCHAR(4000),
  PRIMARY KEY (MO_ID, NAME),
  KEY IX_SYSM_RD_ATTRIBUTE_NAME (NAME)
);

-- cm: MO types. EXTEND_TYPE is the TYPE this one extends (NULL at the top of the chain).
CREATE TABLE SYSM_RD_METADATA (
  TYPE VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  CAPTION VARCHAR(255),
  EXTEND_TYPE VARCHAR(64) COLLATE utf8mb4_bin,
  PRIMARY KEY (TYPE)
);

-- cm: MO dimensions. ORDER_NO fixes the index N of the alarm columns MO_DIMENSIONn/DIMENSION_PATHn.
-- ATTRIBUTES is a ';'-joined list of attribute names, from the top level of the dimension down.
CREATE TABLE SYSM_RD_MO_DIMENSION (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  ORDER_NO INT NOT NULL,
  ATTRIBUTES VARCHAR(1000) NOT NULL,
  PRIMARY KEY (ID)
);

-- cm: responsibility types; TYPE_INDEX runs 0..n-1.
CREATE TABLE SYSM_CD_RESPONSIBLE_TYPE (
  TYPE_INDEX INT NOT NULL,
  NAME VARCHAR(255) NOT NULL,
  PRIMARY KEY (TYPE_INDEX)
);

-- cm: responsible units of an MO per responsibility type. UNIT_TYPE 0 = user, 1 = group.
CREATE TABLE SYSM_RD_MO_RESPONSIBLE (
  MO_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  TYPE_INDEX INT NOT NULL,
  UNIT_TYPE INT NOT NULL,
  UNIT_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (MO_ID, TYPE_INDEX, UNIT_TYPE, UNIT_ID)
);

-- code: code dictionary. PARENT_CODE is a CODE of the same CODE_TYPE (NULL at the top).
CREATE TABLE SYSM_CD_CODE (
  CODE_TYPE VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  CODE VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  CAPTION VARCHAR(255),
  PARENT_CODE VARCHAR(64) COLLATE utf8mb4_bin,
  PRIMARY KEY (CODE_TYPE, CODE)
);

-- auc: users. IS_ADMIN is 1 for administrators.
CREATE TABLE SYSM_RD_USER (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  NAME VARCHAR(255),
  IS_ADMIN INT NOT NULL DEFAULT 0,
  PRIMARY KEY (ID)
);

-- auc: group membership.
CREATE TABLE SYSM_RD_GROUP_USER (
  GROUP_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  USER_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (GROUP_ID, USER_ID),
  KEY IX_SYSM_RD_GROUP_USER_USER (USER_ID)
);

-- auc: grants of roles to users.
CREATE TABLE SYSM_RD_AUTHORIZATION (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  USER_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  ROLE_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (ID),
  KEY IX_SYSM_RD_AUTHORIZATION_USER (USER_ID)
);

-- auc: privileges of a role. OPERATIONS holds operation letters ('*' all, 'r' read, ...).
-- INCLUDES/EXCLUDES are ';'-joined tree paths in the '/' form ("/" = whole tree, "/1/2" = dot path 1.2).
CREATE TABLE SYSM_RD_PRIVILEGE (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  ROLE_ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  DOMAIN_NAME VARCHAR(255) NOT NULL,
  OPERATIONS VARCHAR(64),
  INCLUDES VARCHAR(4000),
  EXCLUDES VARCHAR(4000),
  PRIMARY KEY (ID),
  KEY IX_SYSM_RD_PRIVILEGE_ROLE (ROLE_ID)
);

-- auc: business operation log. STATUS 0 = success.
CREATE TABLE SYSM_RD_BUSINESS_LOG (
  ID VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  LOG_TIME DATETIME NOT NULL,
  LOG_TYPE VARCHAR(64) NOT NULL,
  OBJECT_ID VARCHAR(255),
  OBJECT_NAME VARCHAR(255),
  OPERATION VARCHAR(255),
  STATUS INT NOT NULL DEFAULT 0,
  MESSAGE TEXT,
  PRIMARY KEY (ID),
  KEY IX_SYSM_RD_BUSINESS_LOG_TIME (LOG_TIME)
);

-- The system's own managed object: it carries the alarm of the invalid-rule check (fm.invalidRuleAlarmDn).
INSERT INTO SYSM_RD_METADATA (TYPE, CAPTION, EXTEND_TYPE) VALUES ('sysm', '系统监控', NULL);
INSERT INTO SYSM_RD_MO (ID, CAPTION, FULL_CAPTION, DN, PATH, TYPE) VALUES ('sysm', '系统监控', '/系统监控', 'sysm', '1.1', 'sysm');
