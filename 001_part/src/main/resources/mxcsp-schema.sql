-- Tables the authentication provider (MXCSP) reads: users with their locale,
-- users and groups, and group membership.
create table person (
	personid varchar2(30) not null primary key,
	locale varchar2(10)
);

create table maxuser (
	userid varchar2(30) not null primary key
);

create table maxgroup (
	groupname varchar2(30) not null primary key
);

create table groupuser (
	userid varchar2(30) not null,
	groupname varchar2(30) not null,
	primary key (userid, groupname)
);
