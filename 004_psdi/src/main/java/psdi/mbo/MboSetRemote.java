package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The rows of one object under a where clause.
 */
public interface MboSetRemote {
	String getName() throws RemoteException;

	MboRemote getOwner() throws RemoteException;

	void setWhere(String where) throws MXException, RemoteException;

	String getCompleteWhere() throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	MboRemote getMbo(int index) throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	String[] getKeyAttributes() throws MXException, RemoteException;
}
