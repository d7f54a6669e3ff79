// Stand-in for IBiBusHeader of the reporting server's authentication SDK (on no registry):
// the request header: credentials and form fields by name, null where absent.
package com.cognos.CAM_AAA.authentication;

public interface IBiBusHeader {
	String[] getCredentialValue(String name);

	String[] getFormFieldValue(String name);
}
