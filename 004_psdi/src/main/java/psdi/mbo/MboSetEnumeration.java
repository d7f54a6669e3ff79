/*
 * Walks a set's rows by index through getMbo, which reads them on first use.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Goes through the rows of a set in order.
 */
public class MboSetEnumeration {
	private final MboSetRemote set;
	private int next = 0;

	public MboSetEnumeration(MboSetRemote set) {
		this.set = set;
	}

	public boolean hasMoreElements() throws MXException, RemoteException {
		// MboSet.getMbo gives null past the last row, which ends the walk.
		return set.getMbo(next) != null;
	}

	public MboRemote nextMbo() throws MXException, RemoteException {
		return set.getMbo(next++);
	}
}
