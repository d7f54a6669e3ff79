// Stand-in for ICredential of the reporting server's authentication SDK (on no registry):
// the credentials a visa generates, read by name.
package com.cognos.CAM_AAA.authentication;

public interface ICredential {
	String[] getCredentialValue(String name);
}
