/*
 * Turns a where clause with binds into literal SQL by scanning it character by character, keeping
 * track of single quotes so that colons inside quoted text are copied unchanged.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A where clause whose binds are filled in as quoted values: ":1", ":2", ... from setObject,
 * ":attribute" from the row given, and without a row ":user" from the user given. Text inside
 * quotes is left alone.
 */
public class SqlFormat {
	private final MboRemote mbo;
	private UserInfo userInfo;
	private final String sql;
	private final Map<Integer, String> params = new HashMap<Integer, String>();

	public SqlFormat(String sql) {
		this((MboRemote) null, sql);
	}

	public SqlFormat(UserInfo userInfo, String sql) {
		this((MboRemote) null, sql);
		this.userInfo = userInfo;
	}

	public SqlFormat(MboRemote mbo, String sql) {
		this.mbo = mbo;
		this.sql = sql;
	}

	public void setObject(int index, String objectName, String attributeName, String value) {
		params.put(index, value);
	}

	public String format() throws MXException, RemoteException {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			// A colon is copied as is when quoted, last in the text, or not followed by an
			// identifier character, so "a = ':1'" stays unchanged.
			if (quoted || c != ':' || i + 1 == sql.length() || !Character.isJavaIdentifierPart(sql.charAt(i + 1))) {
				out.append(c);
				continue;
			}
			int end = i + 1;
			while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
				end++;
			String bind = sql.substring(i + 1, end);
			String value;
			// A numeric bind takes its value from setObject; an index never set gives null.
			if (Character.isDigit(bind.charAt(0)))
				value = params.get(Integer.valueOf(bind));
			else if (mbo == null)
				value = bind.equalsIgnoreCase("user") && userInfo != null ? userInfo.getUserName() : null;
			else
				value = mbo.isNull(bind) ? null : mbo.getString(bind);
			// Inner quotes are doubled, so O'Neil becomes 'O''Neil'; a null value is written as
			// the bare word null.
			out.append(value == null ? "null" : "'" + value.replace("'", "''") + "'");
			// Skips past the bind name; the loop's increment then lands on the character after it.
			i = end - 1;
		}
		return out.toString();
	}
}
