create table demoasset (assetnum varchar2(12), status varchar2(10));
