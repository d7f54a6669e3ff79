// Stand-in for ISortProperty of the reporting server's authentication SDK (on no registry):
// a sort key of a search; sort order 0 ascending.
package com.cognos.CAM_AAA.authentication;

public interface ISortProperty {
	String getPropertyName();

	int getSortOrder();
}
