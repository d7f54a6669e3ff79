// Stand-in for ISearchFilterRelationExpression of the reporting server's authentication SDK (on no registry):
// a filter of type 1: property, operator, constraint.
package com.cognos.CAM_AAA.authentication;

public interface ISearchFilterRelationExpression extends ISearchFilter {
	String getPropertyName();

	String getOperator();

	String getConstraint();
}
