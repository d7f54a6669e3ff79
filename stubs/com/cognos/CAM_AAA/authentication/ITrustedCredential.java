// Stand-in for ITrustedCredential of the reporting server's authentication SDK (on no registry):
// the trusted credentials a visa generates.
package com.cognos.CAM_AAA.authentication;

public interface ITrustedCredential extends ICredential {
}
