-- A table of the host's own for the backup exports to read: a few orders, one with a note that
-- needs CSV quoting and one with no note at all.

create table EXAMPLE_ORDER (
    ID bigserial not null,
    REFERENCE varchar(64) not null,
    AMOUNT numeric(12,2),
    NOTE varchar(255),
    primary key (ID)
);

insert into EXAMPLE_ORDER (REFERENCE, AMOUNT, NOTE) values ('ORD-1', 12.50, 'paid, "in full"');
insert into EXAMPLE_ORDER (REFERENCE, AMOUNT, NOTE) values ('ORD-2', 7.00, null);
