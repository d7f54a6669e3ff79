-- Starting rows of the example: the database is at V7504-0, has a screen to update, two
-- languages and a meter whose last reading is out of date.
insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', maxvarsseq.nextval);
insert into maxpresentation (app, presentation, maxpresentationid) values ('DEMOAPP',
  '<presentation id="demoapp"><section id="main_section"><label id="main_label" label="Notes"/></section></presentation>', 1);
insert into language (maxlangcode, languagename, enabled) values ('EN', 'English', 1);
insert into language (maxlangcode, languagename, enabled) values ('DE', 'German', 1);
insert into meterreading values (1, 'PUMP1', 'SITE1', 'HOURS', timestamp '2020-01-01 10:00:00', '120');
insert into assetmeter values (1, 'PUMP1', 'SITE1', 'HOURS', '100', timestamp '2020-01-01 10:00:00');
-- The products' rows: the object they extend, the screen that extends DEMOAPP, its option and menu.
insert into maxobject (objectname, classname) values ('DEMOASSET', 'updatedb.AssetSet');
insert into maxobjectcfg (objectname, classname) values ('DEMOASSET', 'updatedb.AssetSet');
insert into maxpresentation (app, presentation, maxpresentationid) values ('DEMOAPP2',
  '<presentation id="demoapp2"><section id="main_section"><label id="main_label" label="Notes"/></section></presentation>', 2);
insert into sigoption (sigoptionid, app, optionname, description, langcode) values (1, 'DEMOAPP', 'READ', 'Read notes', 'EN');
insert into maxmenu (maxmenuid, menutype, moduleapp, elementtype, keyvalue, position, subposition, visible)
  values (1, 'APPMENU', 'DEMOAPP', 'OPTION', 'READ', 10, 0, 1);
