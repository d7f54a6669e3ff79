// Stand-in for IVisa of the reporting server's authentication SDK (on no registry):
// the visa a logon returns.
package com.cognos.CAM_AAA.authentication;

public interface IVisa {
	ICredential generateCredential(IBiBusHeader header) throws UserRecoverableException, SystemRecoverableException, UnrecoverableException;

	ITrustedCredential generateTrustedCredential(IBiBusHeader header) throws UserRecoverableException, SystemRecoverableException, UnrecoverableException;

	void destroy() throws UnrecoverableException;
}
