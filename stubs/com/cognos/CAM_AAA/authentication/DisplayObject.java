// Stand-in for DisplayObject of the reporting server's authentication SDK (on no registry):
// a field the host shows to the user, by its form field name.
package com.cognos.CAM_AAA.authentication;

public class DisplayObject {

	private String name;

	public DisplayObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
