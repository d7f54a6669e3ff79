package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The asset catalog service: where clauses that find objects by the attributes of their
 * specification.
 */
public interface AssetCatalogServiceRemote {
	void setAttributesSearchMboSet(MboSetRemote set) throws RemoteException;

	String attributesSearch(UserInfo userInfo, String objectName, MboSetRemote searchSet) throws MXException, RemoteException;

	String attributesSearch(UserInfo userInfo, String objectName, MboSetRemote searchSet, MboSetRemote relatedSet)
			throws MXException, RemoteException;

	String getCorrectObjectName(UserInfo userInfo, String objectName) throws MXException, RemoteException;
}
