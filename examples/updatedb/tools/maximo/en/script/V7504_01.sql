-- A new table and its first row
create table demonote (noteid number not null, text varchar2(100));
insert into demonote (noteid, text) values (1, 'it''s the first; row');
