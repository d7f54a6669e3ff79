package psdi.mbo;

import psdi.util.MXException;

/**
 * What maxattribute tells of an object's attributes.
 */
public class MboSetInfo {
	private final String objectName;

	MboSetInfo(String objectName) {
		this.objectName = objectName;
	}

	public MboValueInfo getAttribute(String attribute) throws MXException {
		return new MboValueInfo(objectName, attribute);
	}
}
