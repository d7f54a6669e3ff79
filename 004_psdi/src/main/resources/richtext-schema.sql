-- Tables read and written by psdi.upgrade.RichTextMigration.
create table commlog (commlogid integer not null primary key, message clob);
create table commtemplate (commtemplateid integer not null primary key, message clob);
create table l_commtemplate (l_commtemplateid integer not null primary key, message clob);
create table longdescription (longdescriptionid integer not null primary key, ldtext clob,
	ldownertable varchar(30), ldownercol varchar(50), ldkey integer);
create table pmscoffering (itemid integer not null primary key);
create table maxvars (varname varchar(18) not null primary key, varvalue varchar(512));
