// Stand-in for IQuery of the reporting server's authentication SDK (on no registry):
// a search request.
package com.cognos.CAM_AAA.authentication;

public interface IQuery {
	ISearchExpression getSearchExpression();

	IQueryOption getQueryOption();

	String[] getProperties();

	ISortProperty[] getSortProperties();
}
