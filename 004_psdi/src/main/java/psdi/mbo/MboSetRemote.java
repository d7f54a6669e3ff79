/*
 * Declares the set operations that MboSet implements: where clauses and QBE that narrow which rows
 * are read, row access by index, adding, removing, deleting, copying and saving. In MboSet,
 * changing a where clause or the QBE does not re-read rows already read; reset lets them go so the
 * next access reads again.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The rows of one object under a where clause.
 */
public interface MboSetRemote {
	String getName() throws RemoteException;

	MboRemote getOwner() throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;

	String getRelationship() throws RemoteException;

	void setApp(String app) throws MXException, RemoteException;

	MboSetInfo getMboSetInfo() throws MXException, RemoteException;

	void setWhere(String where) throws MXException, RemoteException;

	void setUserWhere(String userWhere) throws MXException, RemoteException;

	void setQbe(String attribute, String value) throws MXException, RemoteException;

	void resetQbe() throws MXException, RemoteException;

	void setQbeExactMatch(boolean exact) throws MXException, RemoteException;

	String getUserAndQbeWhere() throws MXException, RemoteException;

	String getCompleteWhere() throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	void close() throws MXException, RemoteException;

	void remove(int index) throws MXException, RemoteException;

	/**
	 * In MboSet, the rows are only queued here; their deletes run at the next save.
	 */
	void deleteAll(long accessModifier) throws MXException, RemoteException;

	void copy(MboSetRemote target) throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	boolean isEmpty() throws MXException, RemoteException;

	/**
	 * In MboSet, an index outside the rows gives null rather than an exception.
	 */
	MboRemote getMbo(int index) throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	String[] getKeyAttributes() throws MXException, RemoteException;
}
