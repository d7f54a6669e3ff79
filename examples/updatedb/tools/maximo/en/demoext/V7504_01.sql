alter table demoasset add description varchar2(40);
