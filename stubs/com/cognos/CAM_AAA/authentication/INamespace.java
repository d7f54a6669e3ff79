// Stand-in for INamespace of the reporting server's authentication SDK (on no registry):
// the type of a namespace, with the member the host reads.
package com.cognos.CAM_AAA.authentication;

public interface INamespace {
	String getObjectID();
}
