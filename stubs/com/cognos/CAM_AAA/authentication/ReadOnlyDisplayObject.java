// Stand-in for ReadOnlyDisplayObject of the reporting server's authentication SDK (on no registry):
// a field shown with a value the user cannot change.
package com.cognos.CAM_AAA.authentication;

public class ReadOnlyDisplayObject extends DisplayObject {

	public ReadOnlyDisplayObject(String label, String name, String value) {
		super(name);
	}
}
