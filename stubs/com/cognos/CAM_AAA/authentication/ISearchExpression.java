// Stand-in for ISearchExpression of the reporting server's authentication SDK (on no registry):
// the object ID a search starts from (null: the namespace) and its steps.
package com.cognos.CAM_AAA.authentication;

public interface ISearchExpression {
	String getObjectID();

	ISearchStep[] getSteps();
}
