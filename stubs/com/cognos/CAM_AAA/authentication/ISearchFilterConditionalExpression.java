// Stand-in for ISearchFilterConditionalExpression of the reporting server's authentication SDK (on no registry):
// a filter of type 3: "and" or "or" over other filters.
package com.cognos.CAM_AAA.authentication;

public interface ISearchFilterConditionalExpression extends ISearchFilter {
	String getOperator();

	ISearchFilter[] getFilters();
}
