package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXException;

/**
 * The asset catalog service. An object's specification is the table <object>SPEC, keyed by the
 * object's key attributes and the attribute (assetattrid), with its value (alnvalue). A search row
 * with an attribute asks for an object whose specification has that attribute, with the row's
 * value when the row has one.
 */
public class AssetCatalogService implements AssetCatalogServiceRemote {
	private MboSetRemote attributesSearchMboSet;

	/**
	 * The set of the app being searched, whose key attributes tie the specification to the object.
	 */
	public void setAttributesSearchMboSet(MboSetRemote set) {
		attributesSearchMboSet = set;
	}

	public String attributesSearch(UserInfo userInfo, String objectName, MboSetRemote searchSet) throws MXException, RemoteException {
		return attributesSearch(userInfo, objectName, searchSet, null);
	}

	/**
	 * The where clause over the object asking for every search row's attribute, and for every
	 * related row's attribute on an object it relates to (CIRELATION sourceci to targetci, for CIs);
	 * exactly " 1=1 " when no row names an attribute.
	 */
	public String attributesSearch(UserInfo userInfo, String objectName, MboSetRemote searchSet, MboSetRemote relatedSet)
			throws MXException, RemoteException {
		String object = getCorrectObjectName(userInfo, objectName).toLowerCase();
		MboSetRemote objectSet = attributesSearchMboSet != null ? attributesSearchMboSet : MXServer.getMXServer().getMboSet(object, userInfo);
		StringBuilder join = new StringBuilder();
		for (String key : objectSet.getKeyAttributes())
			join.append(join.length() == 0 ? "" : " and ").append("s.").append(key).append(" = ").append(object).append(".").append(key);
		CombineWhereClauses cwc = new CombineWhereClauses();
		addCriteria(cwc, searchSet, object + "spec s", join.toString());
		if (relatedSet != null)
			addCriteria(cwc, relatedSet, "cirelation r, cispec s", "r.sourceci = " + object + ".cinum and s.cinum = r.targetci");
		String where = cwc.getWhereClause();
		return where.length() == 0 ? " 1=1 " : where;
	}

	private void addCriteria(CombineWhereClauses cwc, MboSetRemote rows, String from, String join) throws MXException, RemoteException {
		MboRemote row;
		for (int i = 0; (row = rows.getMbo(i)) != null; i++) {
			if (row.isNull("assetattrid"))
				continue;
			SqlFormat sf = new SqlFormat("exists (select 1 from " + from + " where " + join + " and s.assetattrid = :1"
					+ (row.isNull("alnvalue") ? "" : " and s.alnvalue = :2") + ")");
			sf.setObject(1, rows.getName(), "ASSETATTRID", row.getString("assetattrid"));
			sf.setObject(2, rows.getName(), "ALNVALUE", row.getString("alnvalue"));
			cwc.addWhere(sf.format());
		}
	}

	/**
	 * The table the object is a view of (maxobject entityname), else the object itself.
	 */
	public String getCorrectObjectName(UserInfo userInfo, String objectName) throws MXException {
		String[] row = MXServer.getMXServer().query("select entityname from maxobject where objectname = ?", objectName.toUpperCase());
		return row == null || row[0] == null ? objectName : row[0];
	}
}
