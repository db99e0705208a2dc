-- The example host's seed: one OAuth client and one administrator. The administrator holds
-- ROLE_ADMINISTRATOR (ordinal 1) both through the group GRP_ADMN and directly, as
-- SimpleUserDetailService needs. Passwords are stored as given.

insert into OAUTH_CLIENT_DETAILS (CLIENT_ID, CLIENT_SECRET) values ('rebana-client', 'rebana-secret');

insert into CNG_PCPL (ID, NAME, ENABLED, LOCKED, PRINCIPAL_TYPE, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL'), 'admin', true, false, 0, now(), 1);
insert into CNG_USER (ID, PASSWORD, REAL_NAME, EMAIL)
values (currval('SQ_CNG_PCPL'), 'admin', 'Administrator', 'admin@example.com');
insert into CNG_PCPL_ROLE (ID, ROLE_TYPE, PRINCIPAL_ID, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL_ROLE'), 1, currval('SQ_CNG_PCPL'), now(), 1);

insert into CNG_PCPL (ID, NAME, ENABLED, LOCKED, PRINCIPAL_TYPE, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL'), 'GRP_ADMN', true, false, 1, now(), 1);
insert into CNG_GROP (ID) values (currval('SQ_CNG_PCPL'));
insert into CNG_PCPL_ROLE (ID, ROLE_TYPE, PRINCIPAL_ID, C_TS, M_ST)
values (nextval('SQ_CNG_PCPL_ROLE'), 1, currval('SQ_CNG_PCPL'), now(), 1);

insert into CNG_GROP_MMBR (ID, GROUP_ID, PRINCIPAL_ID, C_TS, M_ST)
select nextval('SQ_CNG_GROP_MMBR'), g.ID, u.ID, now(), 1
from CNG_PCPL g, CNG_PCPL u where g.NAME = 'GRP_ADMN' and u.NAME = 'admin';
