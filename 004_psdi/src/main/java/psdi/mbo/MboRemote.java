package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/**
 * One row of an object.
 */
public interface MboRemote {
	String getName() throws RemoteException;

	String getString(String attribute) throws MXException, RemoteException;

	double getDouble(String attribute) throws MXException, RemoteException;

	Date getDate(String attribute) throws MXException, RemoteException;

	boolean isNull(String attribute) throws MXException, RemoteException;

	void setValue(String attribute, String value) throws MXException, RemoteException;

	void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

	void setValue(String attribute, double value) throws MXException, RemoteException;

	void setValue(String attribute, Date value) throws MXException, RemoteException;

	MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	MboSetRemote getThisMboSet() throws RemoteException;
}
