-- A user who is no administrator: clerk / clerk, with ROLE_CLERK (ordinal 3) only.

insert into CNG_PCPL (ID, NAME, ENABLED, LOCKED, PRINCIPAL_TYPE, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL'), 'clerk', true, false, 0, now(), 1);
insert into CNG_USER (ID, PASSWORD, REAL_NAME, EMAIL)
values (currval('SQ_CNG_PCPL'), 'clerk', 'Clerk', 'clerk@example.com');
insert into CNG_PCPL_ROLE (ID, ROLE_TYPE, PRINCIPAL_ID, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL_ROLE'), 3, currval('SQ_CNG_PCPL'), now(), 1);
