package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import psdi.util.MXException;

/**
 * A set with no table: it holds one new row for the user to fill in, saving stores nothing, and
 * execute carries out what the row asks for (nothing, unless a subclass says what).
 */
public class NonPersistentMboSet extends MboSet {
	protected List<Mbo> load() {
		List<Mbo> rows = new ArrayList<Mbo>();
		rows.add(new Mbo(this, new HashMap<String, Object>(), true));
		return rows;
	}

	void save(Connection con) {
	}

	public void execute() throws MXException, RemoteException {
	}
}
