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
import java.util.Objects;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * One row: its values by upper-case attribute name, the ones changed since it was read, the
 * flags of its fields, and the sets of its relationships.
 */
public class Mbo implements MboRemote {
	/** A field flag: the field takes no value unless the access modifier has NOACCESSCHECK. */
	public static final long READONLY = 7L;
	public static final long NOACCESSCHECK = 2L;

	private final MboSet thisSet;
	private final Map<String, Object> values;
	private Map<String, Object> savedValues;
	private final Set<String> modified = new LinkedHashSet<String>();
	private final Map<String, MboSetRemote> related = new HashMap<String, MboSetRemote>();
	private final Map<String, Long> fieldFlags = new HashMap<String, Long>();
	private Map<String, Object> checkpoint;
	private boolean toBeAdded;

	protected Mbo(MboSet thisSet, Map<String, Object> values, boolean toBeAdded) {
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

	public UserInfo getUserInfo() {
		return thisSet.getUserInfo();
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

	/**
	 * True for a true value, a non-zero number, or the text "true", "1" or "Y".
	 */
	public boolean getBoolean(String attribute) {
		Object value = get(attribute);
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1") || value.toString().equalsIgnoreCase("Y"));
	}

	public boolean isNull(String attribute) {
		Object value = get(attribute);
		return value == null || value.toString().length() == 0;
	}

	private void set(String attribute, Object value, long accessModifier) throws MXException {
		Long flags = fieldFlags.get(attribute.toUpperCase());
		if (flags != null && (flags & READONLY) == READONLY && (accessModifier & NOACCESSCHECK) == 0)
			throw new MXApplicationException("system", "readonly", new Object[] { attribute });
		values.put(attribute.toUpperCase(), value);
		modified.add(attribute.toUpperCase());
	}

	public void setValue(String attribute, String value) throws MXException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, String value, long accessModifier) throws MXException {
		set(attribute, value, accessModifier);
	}

	public void setValue(String attribute, double value) throws MXException {
		set(attribute, value, 0L);
	}

	public void setValue(String attribute, Date value) throws MXException {
		set(attribute, value == null ? null : new Timestamp(value.getTime()), 0L);
	}

	public void setValue(String attribute, boolean value) throws MXException {
		set(attribute, value, 0L);
	}

	public void setValue(String attribute, boolean value, long accessModifier) throws MXException {
		set(attribute, value, accessModifier);
	}

	public void setValueNull(String attribute) throws MXException {
		set(attribute, null, 0L);
	}

	public void setFieldFlag(String attribute, long flag, boolean state) {
		Long flags = fieldFlags.get(attribute.toUpperCase());
		long now = flags == null ? 0 : flags;
		fieldFlags.put(attribute.toUpperCase(), state ? now | flag : now & ~flag);
	}

	/**
	 * Marks the values as they are now, for rollbackToCheckpoint.
	 */
	public void startCheckpoint() {
		checkpoint = new HashMap<String, Object>(values);
	}

	/**
	 * Goes back to the values of the checkpoint (those read, without one); the sets of the
	 * relationships are let go, and with them their rows' changes.
	 */
	public void rollbackToCheckpoint() {
		values.clear();
		values.putAll(checkpoint != null ? checkpoint : savedValues);
		modified.clear();
		for (String attribute : values.keySet()) {
			if (!Objects.equals(values.get(attribute), savedValues.get(attribute)))
				modified.add(attribute);
		}
		related.clear();
	}

	/**
	 * The unique id's column: the object's name and ID.
	 */
	public String getUniqueIDName() {
		return getName() + "ID";
	}

	/**
	 * The unique id; a new row takes the next value of the sequence <object>SEQ.
	 */
	public long getUniqueIDValue() throws MXException {
		if (get(getUniqueIDName()) == null)
			values.put(getUniqueIDName(), Long.valueOf(MXServer.getMXServer().query("select " + getName() + "seq.nextval from dual")[0]));
		return ((Number) get(getUniqueIDName())).longValue();
	}

	/**
	 * A new row of the target set with this row's values, but for the unique id.
	 */
	public MboRemote copy(MboSetRemote target, long accessModifier) throws MXException, RemoteException {
		Mbo copy = (Mbo) target.add();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!e.getKey().equals(getUniqueIDName()))
				copy.set(e.getKey(), e.getValue(), NOACCESSCHECK);
		}
		return copy;
	}

	/**
	 * Checks that each attribute maxattribute marks required has a value.
	 */
	public void validate() throws MXException, RemoteException {
		MboSetRemote attributes = MXServer.getMXServer().getMboSet("MAXATTRIBUTE", getUserInfo());
		SqlFormat sf = new SqlFormat("objectname = :1 and required = 1");
		sf.setObject(1, "MAXATTRIBUTE", "OBJECTNAME", getName());
		attributes.setWhere(sf.format());
		MboRemote attribute;
		for (int i = 0; (attribute = attributes.getMbo(i)) != null; i++) {
			if (isNull(attribute.getString("attributename")))
				throw new MXApplicationException("system", "null", new Object[] { attribute.getString("title") });
		}
	}

	/**
	 * The set of the relationship that maxrelationship names for this object, its where clause
	 * taking this row's values for its :attribute binds. Made once, then kept.
	 */
	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException {
		MboSetRemote set = related.get(relationship.toUpperCase());
		if (set == null) {
			String[] rel = MXServer.getMXServer().getRelationship(getName(), relationship);
			if (rel == null)
				throw new MXSystemException("system", "norelationship");
			set = getMboSet(relationship, rel[0], rel[1]);
		}
		return set;
	}

	/**
	 * The set of the object under the where clause (its :attribute binds taking this row's
	 * values), kept under the name given.
	 */
	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException {
		MboSetRemote set = related.get(name.toUpperCase());
		if (set == null) {
			MboSet child = (MboSet) MXServer.getMXServer().getMboSet(objectName, thisSet.getUserInfo());
			child.setRelationship(this, where == null ? "" : new SqlFormat(this, where).format());
			set = child;
			related.put(name.toUpperCase(), set);
		}
		return set;
	}

	/**
	 * Deletes a read row by its key values.
	 */
	void delete(Connection con, String[] keys) throws SQLException {
		if (toBeAdded)
			return;
		StringBuilder sql = new StringBuilder("delete from " + getName());
		for (int i = 0; i < keys.length; i++)
			sql.append(i == 0 ? " where " : " and ").append(keys[i]).append(" = ?");
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < keys.length; i++)
				ps.setObject(i + 1, savedValues.get(keys[i]));
			ps.executeUpdate();
		}
	}

	/**
	 * Inserts a new row, or updates the changed attributes of a read one by its key values; then
	 * the sets of its relationships are saved.
	 */
	void save(Connection con, String[] keys) throws SQLException, MXException {
		if (toBeAdded || !modified.isEmpty())
			saveRow(con, keys);
		for (MboSetRemote set : related.values())
			((MboSet) set).save(con);
	}

	private void saveRow(Connection con, String[] keys) throws SQLException {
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
