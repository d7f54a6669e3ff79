// Stand-in for UnrecoverableException of the reporting server's authentication SDK (on no registry):
// an error the user cannot mend.
package com.cognos.CAM_AAA.authentication;

public class UnrecoverableException extends Exception {

	private String[] messages;

	public UnrecoverableException(String caption, String message) {
		super(caption + ": " + message);
		messages = new String[] { caption, message };
	}

	public String[] getMessages() {
		return messages;
	}
}
