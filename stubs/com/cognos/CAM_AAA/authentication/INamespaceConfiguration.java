// Stand-in for INamespaceConfiguration of the reporting server's authentication SDK (on no registry):
// the namespace configuration the host hands to init.
package com.cognos.CAM_AAA.authentication;

public interface INamespaceConfiguration {
	String getID();

	String getDisplayName();

	String getInstallLocation();
}
