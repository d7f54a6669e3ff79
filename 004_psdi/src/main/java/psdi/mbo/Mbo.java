package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * One row: its values by upper-case attribute name, the ones changed since it was read, and the
 * sets of its relationships.
 */
public class Mbo implements MboRemote {
	private final MboSet thisSet;
	private final Map<String, Object> values;
	private Map<String, Object> savedValues;
	private final Set<String> modified = new LinkedHashSet<String>();
	private final Map<String, MboSetRemote> related = new HashMap<String, MboSetRemote>();
	private boolean toBeAdded;

	Mbo(MboSet thisSet, Map<String, Object> values, boolean toBeAdded) {
		this.thisSet = thisSet;
		this.values = values;
		this.savedValues = new HashMap<String, Object>(values);
		this.toBeAdded = toBeAdded;
	}

	public String getName() {
		return thisSet.getName();
	}

	public MboSetRemote getThisMboSet() {
		return thisSet;
	}

	private Object get(String attribute) {
		return values.get(attribute.toUpperCase());
	}

	public String getString(String attribute) {
		Object value = get(attribute);
		return value == null ? "" : value.toString();
	}

	public double getDouble(String attribute) {
		Object value = get(attribute);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return isNull(attribute) ? 0 : Double.parseDouble(value.toString());
	}

	/**
	 * A date value, or one given as text in the form yyyy-mm-dd hh:mm:ss.
	 */
	public Date getDate(String attribute) {
		Object value = get(attribute);
		if (value == null || value instanceof Date)
			return (Date) value;
		return Timestamp.valueOf(value.toString());
	}

	public boolean isNull(String attribute) {
		Object value = get(attribute);
		return value == null || value.toString().length() == 0;
	}

	private void set(String attribute, Object value) {
		values.put(attribute.toUpperCase(), value);
		modified.add(attribute.toUpperCase());
	}

	public void setValue(String attribute, String value) {
		set(attribute, value);
	}

	public void setValue(String attribute, String value, long accessModifier) {
		set(attribute, value);
	}

	public void setValue(String attribute, double value) {
		set(attribute, value);
	}

	public void setValue(String attribute, Date value) {
		set(attribute, value == null ? null : new Timestamp(value.getTime()));
	}

	/**
	 * The set of the relationship that maxrelationship names for this object, its where clause
	 * taking this row's values for its :attribute binds. Made once, then kept.
	 */
	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException {
		String name = relationship.toUpperCase();
		MboSetRemote set = related.get(name);
		if (set == null) {
			MXServer server = MXServer.getMXServer();
			String[] rel = server.getRelationship(getName(), name);
			if (rel == null)
				throw new MXSystemException("system", "norelationship");
			MboSet child = (MboSet) server.getMboSet(rel[0], thisSet.getUserInfo());
			child.setRelationship(this, rel[1] == null ? "" : new SqlFormat(this, rel[1]).format());
			set = child;
			related.put(name, set);
		}
		return set;
	}

	/**
	 * Inserts a new row, or updates the changed attributes of a read one by its key values.
	 */
	void save(Connection con, String[] keys) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		if (toBeAdded) {
			StringBuilder marks = new StringBuilder();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (e.getValue() == null)
					continue;
				sql.append(params.isEmpty() ? "" : ",").append(e.getKey());
				marks.append(params.isEmpty() ? "?" : ",?");
				params.add(e.getValue());
			}
			sql.insert(0, "insert into " + getName() + " (").append(") values (").append(marks).append(")");
		} else {
			if (modified.isEmpty())
				return;
			for (String attribute : modified) {
				sql.append(params.isEmpty() ? "" : ", ").append(attribute).append(" = ?");
				params.add(values.get(attribute));
			}
			sql.insert(0, "update " + getName() + " set ");
			for (int i = 0; i < keys.length; i++) {
				sql.append(i == 0 ? " where " : " and ").append(keys[i]).append(" = ?");
				params.add(savedValues.get(keys[i]));
			}
		}
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			ps.executeUpdate();
		}
		toBeAdded = false;
		modified.clear();
		savedValues = new HashMap<String, Object>(values);
	}
}
