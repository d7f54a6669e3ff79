// Stand-in for ISearchFilterFunctionCall of the reporting server's authentication SDK (on no registry):
// a filter of type 2: function name and parameters (property, value).
package com.cognos.CAM_AAA.authentication;

public interface ISearchFilterFunctionCall extends ISearchFilter {
	String getFunctionName();

	String[] getParameters();
}
