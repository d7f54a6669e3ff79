// Stand-in for ISearchFilter of the reporting server's authentication SDK (on no registry):
// a search filter; type 1 relation, 2 function call, 3 conditional.
package com.cognos.CAM_AAA.authentication;

public interface ISearchFilter {
	int getSearchFilterType();
}
