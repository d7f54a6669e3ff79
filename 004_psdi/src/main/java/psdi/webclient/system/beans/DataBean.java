package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.BitFlag;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * The data behind a control: a set of records (the parent bean's current record's
 * parentRelationship, else the set of mboName), its current row, the rows selected and the
 * table's state flags.
 */
public class DataBean {
	protected WebClientSession clientSession;
	protected WebClientSession sessionContext;
	protected AppInstance app;
	protected DataBean parent;
	protected String parentRelationship;
	protected String mboName;
	private String id;
	private MboSetRemote mboSet;
	private int currentRow = 0;
	private final Set<Integer> selectedRows = new HashSet<Integer>();
	private final BitFlag tableStateFlags = new BitFlag();
	private String savedQbeWhere;

	public void setupBean(String id, AppInstance app, DataBean parent, String mboName, String parentRelationship) {
		this.id = id;
		this.app = app;
		this.clientSession = app.getWebClientSession();
		this.sessionContext = clientSession;
		this.parent = parent;
		this.mboName = mboName;
		this.parentRelationship = parentRelationship;
	}

	public String getId() {
		return id;
	}

	public String getMboName() {
		return mboName;
	}

	public MXSession getMXSession() {
		return clientSession.getMXSession();
	}

	/**
	 * The bean's set, made by getMboSetRemote on first use.
	 */
	public MboSetRemote getMboSet() throws MXException, RemoteException {
		if (mboSet == null)
			mboSet = getMboSetRemote();
		return mboSet;
	}

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		if (parent != null && !WebClientRuntime.isNull(parentRelationship)) {
			MboRemote owner = parent.getMbo();
			return owner == null ? null : owner.getMboSet(parentRelationship);
		}
		return clientSession.getMXSession().getMboSet(mboName);
	}

	public MboRemote getMbo() throws MXException, RemoteException {
		return getMbo(currentRow);
	}

	public MboRemote getMbo(int row) throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		return set == null ? null : set.getMbo(row);
	}

	public String getString(String attribute) {
		return getString(currentRow, attribute);
	}

	/**
	 * The row's value, "" when the row is missing or cannot be read.
	 */
	public String getString(int row, String attribute) {
		try {
			MboRemote mbo = getMbo(row);
			return mbo == null ? "" : mbo.getString(attribute);
		} catch (MXException | RemoteException e) {
			return "";
		}
	}

	public void setValue(String attribute, String value) throws MXException {
		setValue(currentRow, attribute, value, 0L);
	}

	public void setValue(String attribute, String value, long accessModifier) throws MXException {
		setValue(currentRow, attribute, value, accessModifier);
	}

	public void setValue(int row, String attribute, String value, long accessModifier) throws MXException {
		try {
			getMbo(row).setValue(attribute, value, accessModifier);
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
	}

	protected void handleRemoteException(RemoteException e) throws MXException {
		throw new MXSystemException("system", "remote", e);
	}

	public int count() throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		return set == null ? 0 : set.count();
	}

	/**
	 * Reads the set again; the selection is dropped.
	 */
	public void reset() throws MXException, RemoteException {
		getMboSet().reset();
		selectedRows.clear();
	}

	public void setUserWhere(String where) throws MXException, RemoteException {
		getMboSet().setUserWhere(where);
	}

	public void setQbe(String attribute, String value) throws MXException, RemoteException {
		getMboSet().setQbe(attribute, value);
	}

	public void resetQbe() throws MXException, RemoteException {
		getMboSet().resetQbe();
	}

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException {
		getMboSet().setQbeExactMatch(exact);
	}

	public String getUserAndQbeWhere() throws MXException, RemoteException {
		return getMboSet().getUserAndQbeWhere();
	}

	/**
	 * Keeps the user's where and QBE as they are now, or forgets the kept ones.
	 */
	public void saveCurrentQbeSettings(boolean save) throws MXException, RemoteException {
		savedQbeWhere = save ? getMboSet().getUserAndQbeWhere() : null;
	}

	/**
	 * The list's filter: the set is read again under its QBE, from the first row.
	 */
	public int filterrows() throws MXException, RemoteException {
		reset();
		setCurrentRow(0);
		return 1;
	}

	/**
	 * A new row, which becomes the current row.
	 */
	public int addrow() throws MXException {
		try {
			getMboSet().add();
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		setCurrentRow(0);
		return 1;
	}

	/**
	 * The table shows its rows again, from the first.
	 */
	public void refreshTable() throws MXException {
		setCurrentRow(0);
	}

	public void validate() throws MXException, RemoteException {
		getMbo().validate();
	}

	public long getUniqueIdValue() throws MXException, RemoteException {
		return getMbo().getUniqueIDValue();
	}

	/**
	 * Makes the row with the unique id the current row and returns it; null when the set has none.
	 */
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException {
		MboRemote mbo;
		for (int row = 0; (mbo = getMbo(row)) != null; row++) {
			if (mbo.getUniqueIDValue() == id) {
				setCurrentRow(row);
				return mbo;
			}
		}
		return null;
	}

	/**
	 * The rows selected, in row order.
	 */
	public Vector<MboRemote> getSelection() throws MXException, RemoteException {
		Vector<MboRemote> selection = new Vector<MboRemote>();
		for (int row : new TreeSet<Integer>(selectedRows))
			selection.add(getMbo(row));
		return selection;
	}

	public void save() throws MXException, RemoteException {
		getMboSet().save();
	}

	/**
	 * A dialog's OK: a set with no table executes, another is saved.
	 */
	public int execute() throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		if (set instanceof NonPersistentMboSet)
			((NonPersistentMboSet) set).execute();
		else
			save();
		return 1;
	}

	public void initialize() throws MXException, RemoteException {
		getMboSet();
	}

	public void setCurrentRow(int row) throws MXException {
		currentRow = row;
	}

	public boolean hasRow(int row) {
		try {
			return getMbo(row) != null;
		} catch (MXException | RemoteException e) {
			return false;
		}
	}

	public boolean hasPageRows() {
		return hasRow(0);
	}

	public boolean isSelected(int row) {
		return selectedRows.contains(row);
	}

	public boolean isTableRowSelected(int row) {
		return isSelected(row);
	}

	/**
	 * Selects or unselects the current event's row; flag 4096 tells whether all rows are selected.
	 */
	public int toggleselectrow() throws MXException, RemoteException {
		int row = clientSession.getCurrentEvent().getRow();
		if (!selectedRows.remove(row))
			selectedRows.add(row);
		setTableFlag(4096L, selectedRows.size() == count());
		return 1;
	}

	public BitFlag getTableStateFlags() {
		return tableStateFlags;
	}

	public void setTableFlag(long flag, boolean state) {
		tableStateFlags.setFlag(flag, state);
	}

	/**
	 * Whether the table is in select mode (flag 32768), where rows are picked by their boxes.
	 */
	public boolean isSubSelect() {
		return tableStateFlags.isFlagSet(32768L);
	}

	public void bindComponent(BoundComponentInstance component) {
		component.setDataBean(this);
	}
}
