package psdi.app.asset.virtual;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The downtime report of the asset that owns the set: each row gives a start date, an end date
 * and a downtime code.
 */
public class DowntimeReportSet extends NonPersistentMboSet {
	/**
	 * Records each reported downtime in the asset's status history (ASSETSTATUS) and adds its hours
	 * to the asset's total downtime as stored.
	 */
	public void execute() throws MXException, RemoteException {
		MboRemote asset = getOwner();
		// The hours go onto the asset's stored total, which a report through another set may have changed.
		asset.setValue("totdowntime", MXServer.getMXServer().query("select totdowntime from asset where assetnum = ? and siteid = ?",
				asset.getString("assetnum"), asset.getString("siteid"))[0]);
		MboSetRemote history = asset.getMboSet("ASSETSTATUS");
		for (int i = 0; getMbo(i) != null; i++) {
			MboRemote report = getMbo(i);
			Date start = report.getDate("startdate");
			Date end = report.getDate("enddate");
			double hours = (end.getTime() - start.getTime()) / 3600000.0;
			MboRemote status = history.add();
			status.setValue("assetnum", asset.getString("assetnum"));
			status.setValue("siteid", asset.getString("siteid"));
			status.setValue("changedate", start);
			status.setValue("enddate", end);
			status.setValue("code", report.getString("code"));
			status.setValue("downtime", hours);
			asset.setValue("totdowntime", asset.getDouble("totdowntime") + hours);
		}
		history.save();
		asset.getThisMboSet().save();
	}
}
