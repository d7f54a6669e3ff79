// Stand-in for UserRecoverableException of the reporting server's authentication SDK (on no registry):
// an error the user mends by filling the display objects it asks for.
package com.cognos.CAM_AAA.authentication;

import java.util.Vector;

public class UserRecoverableException extends Exception {

	private Vector displayObjects = new Vector();

	public UserRecoverableException(String message, String displayName) {
		super(message + " " + displayName);
	}

	public void addDisplayObject(DisplayObject displayObject) {
		displayObjects.add(displayObject);
	}

	public DisplayObject[] getDisplayObjects() {
		return (DisplayObject[]) displayObjects.toArray(new DisplayObject[displayObjects.size()]);
	}
}
