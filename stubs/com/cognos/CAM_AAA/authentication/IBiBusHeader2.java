// Stand-in for IBiBusHeader2 of the reporting server's authentication SDK (on no registry):
// the request header that also carries trusted credentials.
package com.cognos.CAM_AAA.authentication;

public interface IBiBusHeader2 extends IBiBusHeader {
	String[] getTrustedCredentialValue(String name);
}
