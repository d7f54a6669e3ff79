/*
 * Declares the row operations that Mbo implements and that MboSet, SqlFormat and MboSetEnumeration
 * rely on: typed reads and writes of attributes, field flags, checkpoints, validation, copying,
 * the unique id and the sets of relationships. Each method declares RemoteException, so callers
 * must handle it even for a local row.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * One row of an object.
 */
public interface MboRemote {
	String getName() throws RemoteException;

	String getString(String attribute) throws MXException, RemoteException;

	double getDouble(String attribute) throws MXException, RemoteException;

	Date getDate(String attribute) throws MXException, RemoteException;

	boolean getBoolean(String attribute) throws MXException, RemoteException;

	boolean isNull(String attribute) throws MXException, RemoteException;

	void setValue(String attribute, String value) throws MXException, RemoteException;

	/**
	 * In Mbo, an access modifier with the NOACCESSCHECK bit lets the value past a READONLY field
	 * flag; the forms without one pass 0.
	 */
	void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attribute, double value) throws MXException, RemoteException;

	void setValue(String attribute, Date value) throws MXException, RemoteException;

	void setValue(String attribute, boolean value) throws MXException, RemoteException;

	void setValue(String attribute, boolean value, long accessModifier) throws MXException, RemoteException;

	void setValueNull(String attribute) throws MXException, RemoteException;

	void setFieldFlag(String attribute, long flag, boolean state) throws MXException, RemoteException;

	void startCheckpoint() throws MXException, RemoteException;

	/**
	 * In Mbo, restores the checkpoint's values, or the values read when no checkpoint was started,
	 * and drops the cached relationship sets.
	 */
	void rollbackToCheckpoint() throws MXException, RemoteException;

	void validate() throws MXException, RemoteException;

	MboRemote copy(MboSetRemote target, long accessModifier) throws MXException, RemoteException;

	String getUniqueIDName() throws MXException, RemoteException;

	long getUniqueIDValue() throws MXException, RemoteException;

	/**
	 * In Mbo, each relationship's set is made once and kept on the row, so later calls return that
	 * same set.
	 */
	MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

	MboSetRemote getThisMboSet() throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;
}
