// Stand-in for INamespaceAuthenticationProvider2 of the reporting server's authentication SDK (on no registry):
// the provider interface the host loads by class name and calls.
package com.cognos.CAM_AAA.authentication;

public interface INamespaceAuthenticationProvider2 extends INamespace {
	void init(INamespaceConfiguration configuration) throws UnrecoverableException;

	IVisa logon(IBiBusHeader2 header) throws UserRecoverableException, SystemRecoverableException, UnrecoverableException;

	void logoff(IVisa visa, IBiBusHeader header);

	IQueryResult search(IVisa visa, IQuery query) throws UnrecoverableException;
}
