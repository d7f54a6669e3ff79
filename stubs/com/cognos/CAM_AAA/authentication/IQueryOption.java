// Stand-in for IQueryOption of the reporting server's authentication SDK (on no registry):
// paging of a search: skip count, max count (-1: no limit).
package com.cognos.CAM_AAA.authentication;

public interface IQueryOption {
	long getMaxCount();

	long getSkipCount();
}
