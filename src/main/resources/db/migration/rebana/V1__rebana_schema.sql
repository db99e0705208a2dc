-- Rebana schema: the tables and sequences that the starter's entities map, the OAuth client
-- table read by OAuthTokenController, the Spring Security ACL tables (PostgreSQL form) and
-- Spring Batch's tables (BatchConfig's @EnableBatchProcessing turns Boot's batch initializer off).

create sequence SQ_CNG_ACTR start with 1 increment by 1;
create sequence SQ_CNG_CNFG start with 1 increment by 1;
create sequence SQ_CNG_CNTY_CODE start with 1 increment by 1;
create sequence SQ_CNG_DPMT start with 1 increment by 1;
create sequence SQ_CNG_DSTC_CODE start with 1 increment by 1;
create sequence SQ_CNG_EAV_ATTR_DFTN start with 1 increment by 1;
create sequence SQ_CNG_EAV_VLUE start with 1 increment by 1;
create sequence SQ_CNG_EMIL_QUEU start with 1 increment by 1;
create sequence SQ_CNG_FLOW_ROTR start with 1 increment by 1;
create sequence SQ_CNG_FLOW_ROTR_CNDT start with 1 increment by 1;
create sequence SQ_CNG_GROP_MMBR start with 1 increment by 1;
create sequence SQ_CNG_META_OBJT_AUDT start with 1 increment by 1;
create sequence SQ_CNG_META_OBJT_CMNT start with 1 increment by 1;
create sequence SQ_CNG_MODL start with 1 increment by 1;
create sequence SQ_CNG_PCPL start with 1 increment by 1;
create sequence SQ_CNG_PCPL_ROLE start with 1 increment by 1;
create sequence SQ_CNG_PSTN_CODE start with 1 increment by 1;
create sequence SQ_CNG_RLNG_SQNC_GNTR start with 1 increment by 1;
create sequence SQ_CNG_RMDR start with 1 increment by 1;
create sequence SQ_CNG_SMS_QUEU start with 1 increment by 1;
create sequence SQ_CNG_SQNC_GNTR start with 1 increment by 1;
create sequence SQ_CNG_STAF_PRFL start with 1 increment by 1;
create sequence SQ_CNG_STTE_CODE start with 1 increment by 1;
create sequence SQ_CNG_TAX_CODE start with 1 increment by 1;
create sequence SQ_CNG_USER_PRFN start with 1 increment by 1;
create sequence SQ_META_OBJT_DCMT start with 1 increment by 1;

create table CNG_ACTR (
    ID bigint not null,
    ACTOR_TYPE smallint check (ACTOR_TYPE between 0 and 3),
    ADDRESS1 varchar(255),
    ADDRESS2 varchar(255),
    ADDRESS3 varchar(255),
    EMAIL varchar(255),
    IDENTITY_NO varchar(255) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    MOBILE varchar(255),
    NAME varchar(255) not null,
    PHONE varchar(255),
    POSTCODE varchar(255),
    STATE_CODE_ID bigint,
    USER_ID bigint,
    primary key (ID)
);

create table CNG_CNFG (
    ID bigint not null,
    DESCRIPTION varchar(4000),
    KEY_ varchar(255) not null unique,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    VALUE_ varchar(4000),
    VALUE_BYTE_ARRAY bytea,
    VALUE_DOUBLE float(53),
    VALUE_LONG bigint,
    primary key (ID)
);

create table CNG_CNTY_CODE (
    ID bigint not null,
    CODE varchar(255) unique,
    DESCRIPTION varchar(4000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);

create table CNG_DPMT (
    ID bigint not null,
    ACCOUNT boolean not null,
    CODE varchar(255) unique,
    DEPT_LEVEL integer,
    DEPT_ORDER integer,
    DESCRIPTION varchar(4000),
    DIRECTOR_TITLE varchar(50),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    VIRTUAL boolean not null,
    PARENT_ID bigint,
    primary key (ID)
);

create table CNG_DSTC_CODE (
    ID bigint not null,
    CODE varchar(255) unique,
    DESCRIPTION varchar(4000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    STATE_CODE_ID bigint,
    primary key (ID)
);

create table CNG_EAV_ATTR_DFTN (
    ID bigint not null,
    ACTIVE boolean not null,
    ATTRIBUTE_KEY varchar(255) not null,
    DATA_TYPE smallint not null check (DATA_TYPE between 0 and 6),
    ENTITY_CLASS varchar(255) not null,
    ENUM_VALUES jsonb,
    LABEL varchar(255) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    REQUIRED boolean not null,
    SORT_ORDER integer not null,
    primary key (ID)
);

create table CNG_EAV_VLUE (
    ID bigint not null,
    ENTITY_CLASS varchar(255) not null,
    ENTITY_ID bigint not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    VALUES_JSON jsonb not null,
    primary key (ID)
);

create table CNG_EMIL_QUEU (
    ID bigint not null,
    ATTACHMENTS varchar(255),
    EMAIL_BCC varchar(255),
    BODY text,
    EMAIL_CC varchar(255),
    CODE varchar(255),
    HTML boolean default false,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    QUEUE_STATUS smallint default 0 check (QUEUE_STATUS between 0 and 2),
    RETRY_COUNT integer,
    SUBJECT varchar(255),
    EMAIL_TO varchar(255),
    primary key (ID)
);

create table CNG_FLOW_ROTR (
    ID bigint not null,
    ASSIGNEE_SPEL varchar(2000),
    CODE varchar(255) not null unique,
    DESCRIPTION varchar(1000),
    ENABLED boolean not null,
    FLOW_OBJECT_CLASS varchar(255) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    MODULE_CODE varchar(255),
    PROCESS_KEY varchar(255),
    STEP varchar(255) not null check (STEP in ('DRAFTER','REGISTERER','PREPARER','CHECKER','VERIFIER','APPROVER','QUERY')),
    TASK_KEY varchar(255),
    primary key (ID)
);

create table CNG_FLOW_ROTR_CNDT (
    ID bigint not null,
    CANDIDATE_TYPE smallint not null check (CANDIDATE_TYPE between 0 and 1),
    CONDITION_SPEL varchar(2000),
    EXPRESSION_SPEL varchar(2000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    ORDINAL integer not null,
    PRINCIPAL_ID bigint,
    ROUTER_ID bigint not null,
    primary key (ID)
);

create table CNG_GROP (
    ID bigint not null,
    primary key (ID)
);

create table CNG_GROP_MMBR (
    ID bigint not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    GROUP_ID bigint,
    PRINCIPAL_ID bigint,
    primary key (ID)
);

create table CNG_META_OBJT_AUDT (
    ID bigint not null,
    LOGGED_DATE timestamp(6),
    MESSAGE varchar(255),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    OBJECT_CLASS varchar(255),
    OBJECT_ID bigint,
    USER_ID bigint not null,
    primary key (ID)
);

create table CNG_META_OBJT_CMNT (
    ID bigint not null,
    MESSAGE varchar(255),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    OBJECT_CLASS varchar(255),
    OBJECT_ID bigint,
    POSTED_DATE timestamp(6),
    USER_ID bigint not null,
    primary key (ID)
);

create table CNG_META_OBJT_DCMT (
    ID bigint not null,
    DESCRIPTION varchar(255),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    MIME_TYPE varchar(255),
    NAME varchar(255),
    OBJECT_CLASS varchar(255),
    OBJECT_ID bigint,
    PATH varchar(255),
    SIZE bigint,
    primary key (ID)
);

create table CNG_MODL (
    ID bigint not null,
    CODE varchar(255) not null unique,
    ENABLED boolean not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    ORDINAL integer,
    PARENT_ID bigint,
    primary key (ID)
);

create table CNG_PCPL (
    ID bigint not null,
    ENABLED boolean not null,
    LOCKED boolean not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    NAME varchar(255) not null unique,
    PRINCIPAL_TYPE smallint check (PRINCIPAL_TYPE between 0 and 1),
    primary key (ID)
);

create table CNG_PCPL_ROLE (
    ID bigint not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    ROLE_TYPE smallint check (ROLE_TYPE between 0 and 4),
    PRINCIPAL_ID bigint,
    primary key (ID)
);

create table CNG_PSTN_CODE (
    ID bigint not null,
    CODE varchar(255) unique,
    DESCRIPTION varchar(4000),
    GRADE integer,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);

create table CNG_RLNG_SQNC_GNTR (
    ID bigint not null,
    CODE varchar(255) not null,
    CURRENT_VALUE integer,
    DESCRIPTION varchar(4000) not null,
    INCREMENT_VALUE integer,
    INITIATED_DATE date,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    PREFIX varchar(255),
    REFERENCE_FORMAT varchar(255),
    ROLLING_TYPE smallint check (ROLLING_TYPE between 0 and 2),
    SEQUENCE_FORMAT varchar(255),
    primary key (ID)
);

create table CNG_RMDR (
    ID bigint not null,
    ATTACHMENTS varchar(255),
    EMAIL_BCC varchar(255),
    BODY text,
    EMAIL_CC varchar(255),
    CLASS_NAME varchar(255),
    CODE varchar(255) not null unique,
    DOCUMENT_ID bigint,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    REMINDER_STATUS smallint default 0 check (REMINDER_STATUS between 0 and 2),
    SCHEDULE_DATE timestamp(6),
    SUBJECT varchar(255),
    EMAIL_TO varchar(255),
    primary key (ID)
);

create table CNG_SMS_QUEU (
    ID bigint not null,
    MESSAGE varchar(255),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    PHONE varchar(255),
    primary key (ID)
);

create table CNG_SQNC_GNTR (
    ID bigint not null,
    CODE varchar(255) not null unique,
    CURRENT_VALUE integer,
    DESCRIPTION varchar(4000) not null,
    INCREMENT_VALUE integer,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    PREFIX varchar(255),
    REFERENCE_FORMAT varchar(255),
    SEQUENCE_FORMAT varchar(255),
    primary key (ID)
);

create table CNG_STAF (
    NICKNAME varchar(255),
    NRIC_NO varchar(255),
    POSITION_CODE varchar(255),
    POSITION_GRADE integer,
    POSITION_NAME varchar(255),
    ID bigint not null,
    PROFILE_ID bigint unique,
    primary key (ID)
);

create table CNG_STAF_PRFL (
    ID bigint not null,
    ADDRESS1 varchar(255),
    ADDRESS2 varchar(255),
    ADDRESS3 varchar(255),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    POSTCODE varchar(255),
    SALARY_AMOUNT numeric(19,2) default 0.00,
    STAFF_ID bigint unique,
    STATE_CODE_ID bigint,
    primary key (ID)
);

create table CNG_STTE_CODE (
    ID bigint not null,
    CODE varchar(255) unique,
    DESCRIPTION varchar(4000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);

create table CNG_TAX_CODE (
    ID bigint not null,
    CODE varchar(255) unique,
    DESCRIPTION varchar(4000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    RATE numeric(5,2),
    primary key (ID)
);

create table CNG_USER (
    EMAIL varchar(255),
    PASSWORD varchar(255),
    REAL_NAME varchar(255) not null,
    ID bigint not null,
    PREFERENCE_ID bigint unique,
    primary key (ID)
);

create table CNG_USER_PRFN (
    ID bigint not null,
    DARK_MODE boolean not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);

alter table CNG_ACTR
   add constraint FK_CNG_ACTR_01
   foreign key (STATE_CODE_ID)
   references CNG_STTE_CODE;

alter table CNG_ACTR
   add constraint FK_CNG_USER_01
   foreign key (USER_ID)
   references CNG_USER;

alter table CNG_DPMT
   add constraint FK_CNG_DPMT_PARENT
   foreign key (PARENT_ID)
   references CNG_DPMT;

alter table CNG_DSTC_CODE
   add constraint FK_CNG_DSTC_CODE_01
   foreign key (STATE_CODE_ID)
   references CNG_STTE_CODE;

alter table CNG_FLOW_ROTR_CNDT
   add constraint FK_CNG_FLOW_ROTR_CNDT_02
   foreign key (PRINCIPAL_ID)
   references CNG_PCPL;

alter table CNG_FLOW_ROTR_CNDT
   add constraint FK_CNG_FLOW_ROTR_CNDT_01
   foreign key (ROUTER_ID)
   references CNG_FLOW_ROTR;

alter table CNG_GROP
   add constraint FK_CNG_GROP_PCPL
   foreign key (ID)
   references CNG_PCPL;

alter table CNG_GROP_MMBR
   add constraint FK_CNG_GROP_MMBR_01
   foreign key (GROUP_ID)
   references CNG_GROP;

alter table CNG_GROP_MMBR
   add constraint FK_CNG_GROP_MMBR_02
   foreign key (PRINCIPAL_ID)
   references CNG_PCPL;

alter table CNG_META_OBJT_AUDT
   add constraint FK_CNG_META_OBJ_AUDT_01
   foreign key (USER_ID)
   references CNG_USER;

alter table CNG_META_OBJT_CMNT
   add constraint FK_CNG_META_OBJ_CMNT_01
   foreign key (USER_ID)
   references CNG_USER;

alter table CNG_MODL
   add constraint FK_CNG_MODL_PARENT
   foreign key (PARENT_ID)
   references CNG_MODL;

alter table CNG_PCPL_ROLE
   add constraint FK_CNG_PCPL_ROLE_01
   foreign key (PRINCIPAL_ID)
   references CNG_PCPL;

alter table CNG_STAF
   add constraint FK_CNG_STAF_02
   foreign key (PROFILE_ID)
   references CNG_STAF_PRFL;

alter table CNG_STAF
   add constraint FK_CNG_STAF_ACTR
   foreign key (ID)
   references CNG_ACTR;

alter table CNG_STAF_PRFL
   add constraint FK_CNG_STAF_PRFL_01
   foreign key (STAFF_ID)
   references CNG_STAF;

alter table CNG_STAF_PRFL
   add constraint FK_CNG_STAF_PRFL_02
   foreign key (STATE_CODE_ID)
   references CNG_STTE_CODE;

alter table CNG_USER
   add constraint FK_CNG_USER_PRFN_01
   foreign key (PREFERENCE_ID)
   references CNG_USER_PRFN;

alter table CNG_USER
   add constraint FK_CNG_USER_PCPL
   foreign key (ID)
   references CNG_PCPL;

create table OAUTH_CLIENT_DETAILS (
    CLIENT_ID varchar(256) not null,
    CLIENT_SECRET varchar(256),
    primary key (CLIENT_ID)
);

-- Spring Security ACL

create table acl_sid(
    id bigserial not null primary key,
    principal boolean not null,
    sid varchar(100) not null,
    constraint unique_uk_1 unique(sid,principal)
);

create table acl_class(
    id bigserial not null primary key,
    class varchar(100) not null,
    class_id_type varchar(100),
    constraint unique_uk_2 unique(class)
);

create table acl_object_identity(
    id bigserial primary key,
    object_id_class bigint not null,
    object_id_identity varchar(36) not null,
    parent_object bigint,
    owner_sid bigint,
    entries_inheriting boolean not null,
    constraint unique_uk_3 unique(object_id_class,object_id_identity),
    constraint foreign_fk_1 foreign key(parent_object)references acl_object_identity(id),
    constraint foreign_fk_2 foreign key(object_id_class)references acl_class(id),
    constraint foreign_fk_3 foreign key(owner_sid)references acl_sid(id)
);

create table acl_entry(
    id bigserial primary key,
    acl_object_identity bigint not null,
    ace_order int not null,
    sid bigint not null,
    mask integer not null,
    granting boolean not null,
    audit_success boolean not null,
    audit_failure boolean not null,
    constraint unique_uk_4 unique(acl_object_identity,ace_order),
    constraint foreign_fk_4 foreign key(acl_object_identity) references acl_object_identity(id),
    constraint foreign_fk_5 foreign key(sid) references acl_sid(id)
);

-- Spring Batch

CREATE TABLE BATCH_JOB_INSTANCE  (
	JOB_INSTANCE_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT ,
	JOB_NAME VARCHAR(100) NOT NULL,
	JOB_KEY VARCHAR(32) NOT NULL,
	constraint JOB_INST_UN unique (JOB_NAME, JOB_KEY)
) ;

CREATE TABLE BATCH_JOB_EXECUTION  (
	JOB_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT  ,
	JOB_INSTANCE_ID BIGINT NOT NULL,
	CREATE_TIME TIMESTAMP NOT NULL,
	START_TIME TIMESTAMP DEFAULT NULL ,
	END_TIME TIMESTAMP DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED TIMESTAMP,
	constraint JOB_INST_EXEC_FK foreign key (JOB_INSTANCE_ID)
	references BATCH_JOB_INSTANCE(JOB_INSTANCE_ID)
) ;

CREATE TABLE BATCH_JOB_EXECUTION_PARAMS  (
	JOB_EXECUTION_ID BIGINT NOT NULL ,
	PARAMETER_NAME VARCHAR(100) NOT NULL ,
	PARAMETER_TYPE VARCHAR(100) NOT NULL ,
	PARAMETER_VALUE VARCHAR(2500) ,
	IDENTIFYING CHAR(1) NOT NULL ,
	constraint JOB_EXEC_PARAMS_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE TABLE BATCH_STEP_EXECUTION  (
	STEP_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY ,
	VERSION BIGINT NOT NULL,
	STEP_NAME VARCHAR(100) NOT NULL,
	JOB_EXECUTION_ID BIGINT NOT NULL,
	CREATE_TIME TIMESTAMP NOT NULL,
	START_TIME TIMESTAMP DEFAULT NULL ,
	END_TIME TIMESTAMP DEFAULT NULL ,
	STATUS VARCHAR(10) ,
	COMMIT_COUNT BIGINT ,
	READ_COUNT BIGINT ,
	FILTER_COUNT BIGINT ,
	WRITE_COUNT BIGINT ,
	READ_SKIP_COUNT BIGINT ,
	WRITE_SKIP_COUNT BIGINT ,
	PROCESS_SKIP_COUNT BIGINT ,
	ROLLBACK_COUNT BIGINT ,
	EXIT_CODE VARCHAR(2500) ,
	EXIT_MESSAGE VARCHAR(2500) ,
	LAST_UPDATED TIMESTAMP,
	constraint JOB_EXEC_STEP_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE TABLE BATCH_STEP_EXECUTION_CONTEXT  (
	STEP_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint STEP_EXEC_CTX_FK foreign key (STEP_EXECUTION_ID)
	references BATCH_STEP_EXECUTION(STEP_EXECUTION_ID)
) ;

CREATE TABLE BATCH_JOB_EXECUTION_CONTEXT  (
	JOB_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
	SHORT_CONTEXT VARCHAR(2500) NOT NULL,
	SERIALIZED_CONTEXT TEXT ,
	constraint JOB_EXEC_CTX_FK foreign key (JOB_EXECUTION_ID)
	references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ;

CREATE SEQUENCE BATCH_STEP_EXECUTION_SEQ MAXVALUE 9223372036854775807 NO CYCLE;
CREATE SEQUENCE BATCH_JOB_EXECUTION_SEQ MAXVALUE 9223372036854775807 NO CYCLE;
CREATE SEQUENCE BATCH_JOB_SEQ MAXVALUE 9223372036854775807 NO CYCLE;
