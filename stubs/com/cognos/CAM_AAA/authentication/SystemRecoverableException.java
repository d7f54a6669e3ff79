// Stand-in for SystemRecoverableException of the reporting server's authentication SDK (on no registry):
// an error the host may retry.
package com.cognos.CAM_AAA.authentication;

public class SystemRecoverableException extends Exception {
}
