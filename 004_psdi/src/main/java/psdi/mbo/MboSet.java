package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The rows of one object's table under its relationship's where clause, the where clause, the
 * user's where clause and the QBE, in key order, read on first use and again after reset.
 */
public class MboSet implements MboSetRemote {
	private String name;
	private UserInfo userInfo;
	private MboRemote owner;
	private String relationship = "";
	private String where = "";
	private String userWhere = "";
	private final Map<String, String> qbe = new LinkedHashMap<String, String>();
	private boolean qbeExactMatch;
	private String app;
	private List<Mbo> mbos;
	private final List<Mbo> deleted = new ArrayList<Mbo>();
	private String[] keyAttributes;

	public void init(String name, UserInfo userInfo) {
		this.name = name.toUpperCase();
		this.userInfo = userInfo;
	}

	void setRelationship(MboRemote owner, String relationship) {
		this.owner = owner;
		this.relationship = relationship;
	}

	public String getName() {
		return name;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public MboRemote getOwner() {
		return owner;
	}

	public String getRelationship() {
		return relationship;
	}

	/**
	 * The app the set is used in.
	 */
	public void setApp(String app) {
		this.app = app;
	}

	public MboSetInfo getMboSetInfo() {
		return new MboSetInfo(name);
	}

	public void setWhere(String where) {
		this.where = where == null ? "" : where;
	}

	public void setUserWhere(String userWhere) {
		this.userWhere = userWhere == null ? "" : userWhere;
	}

	/**
	 * The attribute's query by example, the value in the form getUserAndQbeWhere reads; an empty
	 * value clears it.
	 */
	public void setQbe(String attribute, String value) {
		if (value == null || value.length() == 0)
			qbe.remove(attribute.toUpperCase());
		else
			qbe.put(attribute.toUpperCase(), value);
	}

	public void resetQbe() {
		qbe.clear();
	}

	/**
	 * Whether a QBE value without "=" asks for that value itself rather than a part of it.
	 */
	public void setQbeExactMatch(boolean exact) {
		qbeExactMatch = exact;
	}

	/**
	 * The user's where and the QBE. A QBE value is a comma list of alternatives: "=value" asks for
	 * that value ("=" alone for none), another value for the attribute's values holding it, any case
	 * (or for that value, with exact match on).
	 */
	public String getUserAndQbeWhere() throws MXException, RemoteException {
		CombineWhereClauses cwc = new CombineWhereClauses();
		cwc.addWhere(userWhere);
		for (Map.Entry<String, String> e : qbe.entrySet()) {
			List<String> params = new ArrayList<String>();
			StringBuilder sql = new StringBuilder();
			for (String value : e.getValue().split(",")) {
				sql.append(sql.length() == 0 ? "(" : " or ");
				if (value.startsWith("=") && value.trim().length() == 1) {
					sql.append(e.getKey()).append(" is null");
				} else if (value.startsWith("=") || qbeExactMatch) {
					params.add(value.startsWith("=") ? value.substring(1).trim() : value.trim());
					sql.append(e.getKey()).append(" = :").append(params.size());
				} else {
					params.add("%" + value.trim().toUpperCase() + "%");
					sql.append("upper(").append(e.getKey()).append(") like :").append(params.size());
				}
			}
			SqlFormat sf = new SqlFormat(sql.append(")").toString());
			for (int i = 0; i < params.size(); i++)
				sf.setObject(i + 1, name, e.getKey(), params.get(i));
			cwc.addWhere(sf.format());
		}
		return cwc.getWhereClause();
	}

	public String getCompleteWhere() throws MXException, RemoteException {
		CombineWhereClauses cwc = new CombineWhereClauses();
		cwc.addWhere(relationship);
		cwc.addWhere(where);
		cwc.addWhere(getUserAndQbeWhere());
		return cwc.getWhereClause();
	}

	public void reset() {
		mbos = null;
	}

	/**
	 * Lets go of the rows read.
	 */
	public void close() {
		mbos = null;
	}

	public int count() throws MXException {
		return rows().size();
	}

	public boolean isEmpty() throws MXException {
		return count() == 0;
	}

	/**
	 * The row at the index, or null past the end.
	 */
	public MboRemote getMbo(int index) throws MXException {
		List<Mbo> rows = rows();
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	/**
	 * A new row, put first so that it is the current row.
	 */
	public MboRemote add() throws MXException {
		Mbo mbo = getMboInstance(new HashMap<String, Object>(), true);
		rows().add(0, mbo);
		return mbo;
	}

	/**
	 * Takes the row at the index out of the set; past the end, nothing.
	 */
	public void remove(int index) throws MXException {
		if (index >= 0 && index < rows().size())
			rows().remove(index);
	}

	/**
	 * Takes all rows out of the set; the next save deletes them.
	 */
	public void deleteAll(long accessModifier) throws MXException {
		deleted.addAll(rows());
		rows().clear();
	}

	/**
	 * Copies each row into the target set.
	 */
	public void copy(MboSetRemote target) throws MXException, RemoteException {
		for (Mbo mbo : new ArrayList<Mbo>(rows()))
			mbo.copy(target, Mbo.NOACCESSCHECK);
	}

	/**
	 * A row of this set: a new one, or one read with these values.
	 */
	protected Mbo getMboInstance(Map<String, Object> values, boolean toBeAdded) {
		return new Mbo(this, values, toBeAdded);
	}

	protected List<Mbo> rows() throws MXException {
		if (mbos == null)
			mbos = load();
		return mbos;
	}

	protected List<Mbo> load() throws MXException {
		List<Mbo> rows = new ArrayList<Mbo>();
		String completeWhere;
		try {
			completeWhere = getCompleteWhere();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remote", e);
		}
		String sql = "select * from " + name + (completeWhere.length() == 0 ? "" : " where " + completeWhere);
		String[] keys = getKeyAttributes();
		if (keys.length > 0)
			sql += " order by " + String.join(", ", keys);
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> values = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				rows.add(getMboInstance(values, false));
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		return rows;
	}

	/**
	 * Writes the deleted, new and changed rows, with the sets of their relationships, in one
	 * transaction.
	 */
	public void save() throws MXException {
		Connection con = connection();
		try {
			save(con);
			con.commit();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException ignored) {
			}
			throw new MXSystemException("system", "sql", e);
		}
	}

	void save(Connection con) throws SQLException, MXException {
		for (Mbo mbo : deleted)
			mbo.delete(con, getKeyAttributes());
		deleted.clear();
		if (mbos == null)
			return;
		for (Mbo mbo : mbos)
			mbo.save(con, getKeyAttributes());
	}

	/**
	 * The columns of the table's primary key, in key order.
	 */
	public String[] getKeyAttributes() throws MXException {
		if (keyAttributes == null) {
			Map<Integer, String> keys = new TreeMap<Integer, String>();
			try (ResultSet rs = connection().getMetaData().getPrimaryKeys(null, connection().getSchema(), name)) {
				while (rs.next())
					keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			} catch (SQLException e) {
				throw new MXSystemException("system", "sql", e);
			}
			keyAttributes = keys.values().toArray(new String[0]);
		}
		return keyAttributes;
	}

	private Connection connection() {
		return MXServer.getMXServer().getDBConnection();
	}
}
