// Stand-in for ISearchStep of the reporting server's authentication SDK (on no registry):
// a search step: its axis (7 self, 5 self and all below) and its filter (null: none).
package com.cognos.CAM_AAA.authentication;

public interface ISearchStep {
	int getAxis();

	ISearchFilter getPredicate();
}
