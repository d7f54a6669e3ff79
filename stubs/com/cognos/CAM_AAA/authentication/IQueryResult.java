// Stand-in for IQueryResult of the reporting server's authentication SDK (on no registry):
// the objects a search found, read by the host.
package com.cognos.CAM_AAA.authentication;

public interface IQueryResult {
	Object[] getObjects();
}
