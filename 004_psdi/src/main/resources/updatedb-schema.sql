-- System tables of UpdateDB (scripts, products, test fixes, finishing steps) and the tables its scripts V7500_700 and V7500_27 touch.
-- Oracle form; H2 runs it with ;MODE=Oracle;NON_KEYWORDS=VALUE (maxmessages has a column named value).
create sequence maxvarsseq start with 1;
create table maxvars (varname varchar2(18) not null, varvalue varchar2(254), maxvarsid number not null);
create sequence maxvartypeseq start with 1;
create table maxvartype (varname varchar2(18) not null, vartype varchar2(8), maxvartypeid number not null);
create table maxobject (objectname varchar2(30) not null, entityname varchar2(30), eauditenabled number(1) default 0,
  eaudittbname varchar2(30), classname varchar2(256));
create table maxobjectcfg (objectname varchar2(30) not null, changed varchar2(1) default 'N', classname varchar2(256));
create table maxsysindexes (name varchar2(30) not null, tbname varchar2(30), changed varchar2(1) default 'N');
create table maxview (viewname varchar2(30) not null, viewselect varchar2(4000), viewfrom varchar2(4000),
  viewwhere varchar2(4000), autoselect number(1) default 0);
create table maxviewcfg (viewname varchar2(30) not null, viewselect varchar2(4000), viewfrom varchar2(4000),
  viewwhere varchar2(4000), autoselect number(1) default 0);
create table maxpresentation (app varchar2(30) not null, presentation clob, maxpresentationid number);
create sequence maxmessagesseq start with 1;
create table maxmessages (msggroup varchar2(20) not null, msgkey varchar2(50) not null, value varchar2(1000),
  maxmessagesid number not null);
create table language (maxlangcode varchar2(4) not null, languagename varchar2(64), enabled number(1) default 0);
create table measurement (measurementid number not null, assetnum varchar2(12), location varchar2(12),
  siteid varchar2(8), metername varchar2(10), measuredate date, measurementvalue number(15,2));
create table meterreading (meterreadingid number not null, assetnum varchar2(12), siteid varchar2(8),
  metername varchar2(10), readingdate date, reading varchar2(18));
create table locmeterreading (meterreadingid number not null, location varchar2(12), siteid varchar2(8),
  metername varchar2(10), readingdate date, reading varchar2(18));
create table assetmeter (assetmeterid number not null, assetnum varchar2(12), siteid varchar2(8),
  metername varchar2(10), lastreading varchar2(18), lastreadingdate date);
create table locationmeter (locationmeterid number not null, location varchar2(12), siteid varchar2(8),
  metername varchar2(10), lastreading varchar2(18), lastreadingdate date);
-- Products, test fixes and the finishing steps.
create table maxattribute (objectname varchar2(30) not null, attributename varchar2(50) not null,
  classname varchar2(256), searchtype varchar2(20));
create table maxattributecfg (objectname varchar2(30) not null, attributename varchar2(50) not null,
  classname varchar2(256), searchtype varchar2(20));
create table maxservice (servicename varchar2(18) not null, classname varchar2(256));
create table maxtable (tablename varchar2(30) not null, textsearchenabled number(1) default 0);
create table maxtablecfg (tablename varchar2(30) not null, textsearchenabled number(1) default 0);
create sequence alndomainseq start with 1;
create table alndomain (domainid varchar2(18) not null, value varchar2(254), alndomainid number not null);
create table maxsequence (tbname varchar2(30) not null, name varchar2(30) not null, sequencename varchar2(30));
create sequence sigoptionseq start with 1;
create table sigoption (sigoptionid number not null, app varchar2(30), optionname varchar2(25), description varchar2(100),
  esigenabled number(1), visible number(1), alsogrants varchar2(254), alsorevokes varchar2(254),
  prerequisite varchar2(254), langcode varchar2(4), hasld number(1));
create sequence l_sigoptionuseq start with 1;
create table l_sigoption (l_sigoptionid number not null, ownerid number, description varchar2(100), langcode varchar2(4));
create sequence maxmenuseq start with 1;
create table maxmenu (maxmenuid number not null, menutype varchar2(10), moduleapp varchar2(30), elementtype varchar2(10),
  keyvalue varchar2(100), position number(6), subposition number(6), tabdisplay varchar2(20), visible number(1),
  headerdescription varchar2(100), url varchar2(254), accesskey varchar2(1), image varchar2(120));
create sequence l_maxmenuuseq start with 1;
create table l_maxmenu (l_maxmenuid number not null, ownerid number, headerdescription varchar2(100), langcode varchar2(4));
create sequence productupdateseq start with 1;
create table productupdate (productupdateid number not null, sourceproduct varchar2(100), targetproduct varchar2(100),
  extendattr varchar2(100), baseattr varchar2(100), installvalue varchar2(254));
create sequence maxtestfixseq start with 1;
create table maxtestfix (maxtestfixid number not null, applydate date, product varchar2(100), version varchar2(20),
  hflevel varchar2(40), aparnum varchar2(20), remarks varchar2(254), fixeddate varchar2(10), filenames varchar2(4000));
insert into maxsequence values ('ALNDOMAIN', 'ALNDOMAINID', 'ALNDOMAINSEQ');
insert into maxsequence values ('SIGOPTION', 'SIGOPTIONID', 'SIGOPTIONSEQ');
insert into maxsequence values ('MAXMENU', 'MAXMENUID', 'MAXMENUSEQ');
insert into maxsequence values ('PRODUCTUPDATE', 'PRODUCTUPDATEID', 'PRODUCTUPDATESEQ');
insert into maxsequence values ('MAXTESTFIX', 'MAXTESTFIXID', 'MAXTESTFIXSEQ');
