/*
 * Looks up an attribute's title once, when built, from maxattribute by the upper-cased object and
 * attribute names.
 */
package psdi.mbo;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * An attribute's title from maxattribute, else its name.
 */
public class MboValueInfo {
	private final String title;

	MboValueInfo(String objectName, String attribute) throws MXException {
		String[] row = MXServer.getMXServer().query("select title from maxattribute where objectname = ? and attributename = ?",
				objectName.toUpperCase(), attribute.toUpperCase());
		// Falls back to the attribute name as given when the query gives null or a null title.
		title = row == null || row[0] == null ? attribute : row[0];
	}

	public String getTitle() {
		return title;
	}
}
