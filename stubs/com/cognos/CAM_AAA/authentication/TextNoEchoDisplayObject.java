// Stand-in for TextNoEchoDisplayObject of the reporting server's authentication SDK (on no registry):
// a field the user types into without echo (a password).
package com.cognos.CAM_AAA.authentication;

public class TextNoEchoDisplayObject extends DisplayObject {

	public TextNoEchoDisplayObject(String label, String name) {
		super(name);
	}
}
