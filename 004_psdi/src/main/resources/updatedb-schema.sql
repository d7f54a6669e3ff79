-- System tables of UpdateDB and the tables its scripts V7500_700 and V7500_27 touch.
-- Oracle form; H2 runs it with ;MODE=Oracle;NON_KEYWORDS=VALUE (maxmessages has a column named value).
create sequence maxvarsseq start with 1;
create table maxvars (varname varchar2(18) not null, varvalue varchar2(254), maxvarsid number not null);
create sequence maxvartypeseq start with 1;
create table maxvartype (varname varchar2(18) not null, vartype varchar2(8), maxvartypeid number not null);
create table maxobject (objectname varchar2(30) not null, entityname varchar2(30), eauditenabled number(1) default 0,
  eaudittbname varchar2(30));
create table maxobjectcfg (objectname varchar2(30) not null, changed varchar2(1) default 'N');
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
