-- The example host's step subject: a request that is submitted, then approved or rejected.

create sequence SQ_EXAMPLE_STEP start with 1 increment by 1;

create table EXAMPLE_STEP (
    ID bigint not null,
    TITLE varchar(255),
    STEP_STATE smallint not null,
    SUBMITTER_ID bigint,
    SUBMITTED_DATE timestamp(6),
    C_TS timestamp(6),
    C_ID bigint,
    D_TS timestamp(6),
    D_ID bigint,
    M_TS timestamp(6),
    M_ID bigint,
    M_ST smallint check (M_ST between 0 and 1),
    primary key (ID)
);
