// Stand-in for DisplayObject of the reporting server's authentication SDK (on no registry):
// a field the host shows to the user: label, form field name, value.
package com.cognos.CAM_AAA.authentication;

public class DisplayObject {

	private String label;
	private String name;
	private String value;

	public DisplayObject(String label, String name, String value) {
		this.label = label;
		this.name = name;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
