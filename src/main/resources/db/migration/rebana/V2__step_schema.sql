-- Step schema: the step routes, the task claims and the transition log of the step state
-- machines, with their sequences, and the unique index on active claims that the claim
-- service's conflict handling relies on.

create sequence SQ_CNG_STEP_ROTR start with 1 increment by 1;
create sequence SQ_CNG_STEP_CLAIM start with 1 increment by 1;
create sequence SQ_CNG_STEP_LOG start with 1 increment by 1;

create table CNG_STEP_ROTR (
    ID bigint not null,
    ENABLED boolean not null,
    MACHINE_CODE varchar(64) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    ORDINAL integer not null,
    PRINCIPAL_ID bigint not null,
    STATE smallint not null,
    STATE_LABEL varchar(64),
    primary key (ID),
    constraint UQ_CNG_STEP_ROTR unique (MACHINE_CODE, STATE, PRINCIPAL_ID)
);

create table CNG_STEP_CLAIM (
    ID bigint not null,
    CLAIM_DATE timestamp(6) not null,
    CLAIMANT_ID bigint not null,
    MACHINE_CODE varchar(64) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    RELEASED_DATE timestamp(6),
    STATE smallint not null,
    SUBJECT_ID bigint not null,
    primary key (ID)
);

create table CNG_STEP_LOG (
    ID bigint not null,
    ACTOR_ID bigint,
    DETAIL varchar(4000),
    EVENT_ varchar(64) not null,
    FROM_STATE smallint not null,
    MACHINE_CODE varchar(64) not null,
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    SUBJECT_ID bigint not null,
    TO_STATE smallint not null,
    TRANSITION_DATE timestamp(6) not null,
    primary key (ID)
);

-- At most one active (unreleased) claim per subject of a machine.
create unique index UQ_CNG_STEP_CLAIM_ACTIVE
    on CNG_STEP_CLAIM (MACHINE_CODE, SUBJECT_ID)
    where RELEASED_DATE is null;

alter table CNG_STEP_ROTR
   add constraint FK_CNG_STEP_ROTR_01
   foreign key (PRINCIPAL_ID)
   references CNG_PCPL;

alter table CNG_STEP_CLAIM
   add constraint FK_CNG_STEP_CLAIM_01
   foreign key (CLAIMANT_ID)
   references CNG_USER;
