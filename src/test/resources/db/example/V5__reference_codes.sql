-- The example host's reference data: a few states, countries and districts for the
-- /api/common code lists. The districts point at their state by its code.

insert into CNG_STTE_CODE (ID, CODE, DESCRIPTION, C_TS, M_ST) values
    (nextval('SQ_CNG_STTE_CODE'), '01', 'Johor', now(), 1),
    (nextval('SQ_CNG_STTE_CODE'), '10', 'Selangor', now(), 1),
    (nextval('SQ_CNG_STTE_CODE'), '14', 'Wilayah Persekutuan Kuala Lumpur', now(), 1);

insert into CNG_CNTY_CODE (ID, CODE, DESCRIPTION, C_TS, M_ST) values
    (nextval('SQ_CNG_CNTY_CODE'), 'MYS', 'Malaysia', now(), 1),
    (nextval('SQ_CNG_CNTY_CODE'), 'SGP', 'Singapore', now(), 1),
    (nextval('SQ_CNG_CNTY_CODE'), 'IDN', 'Indonesia', now(), 1),
    (nextval('SQ_CNG_CNTY_CODE'), 'BRN', 'Brunei Darussalam', now(), 1);

insert into CNG_DSTC_CODE (ID, CODE, DESCRIPTION, STATE_CODE_ID, C_TS, M_ST)
select nextval('SQ_CNG_DSTC_CODE'), d.CODE, d.DESCRIPTION, s.ID, now(), 1
from (values ('0101', 'Batu Pahat', '01'), ('0102', 'Johor Bahru', '01'), ('0103', 'Kluang', '01'),
             ('1001', 'Gombak', '10'), ('1002', 'Klang', '10'), ('1003', 'Petaling', '10'),
             ('1401', 'Kuala Lumpur', '14')) as d (CODE, DESCRIPTION, STATE_CODE)
join CNG_STTE_CODE s on s.CODE = d.STATE_CODE;
