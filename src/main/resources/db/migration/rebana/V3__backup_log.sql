-- Backup: the run log of the table exports (BackupLogEntity), one row per run.

create sequence SQ_CNG_BCKP_LOG start with 1 increment by 1;

create table CNG_BCKP_LOG (
    ID bigint not null,
    NAME_ varchar(64) not null,
    FILE_ varchar(255),
    FORMAT_ varchar(8) check (FORMAT_ in ('CSV','JSONL')),
    ROW_COUNT bigint,
    BYTE_COUNT bigint,
    STARTED_DATE timestamp(6) not null,
    DURATION_MS bigint,
    OUTCOME varchar(16) not null check (OUTCOME in ('SUCCESS','EMPTY','SKIPPED_LOCK','FAILED')),
    WATERMARK_ varchar(64),
    ERROR_ varchar(2000),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);
