package psdi.app.report;

import java.util.Date;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of REPORT: its rows are query-based reports.
 */
public class ReportAdHocSet extends MboSet {
	protected Mbo getMboInstance(Map<String, Object> values, boolean toBeAdded) {
		return new ReportAdHoc(this, values, toBeAdded);
	}

	/**
	 * A new report: a new unique id and name, the user's, dated now.
	 */
	public MboRemote add() throws MXException {
		ReportAdHoc report = (ReportAdHoc) super.add();
		report.getUniqueIDValue();
		report.setValue("reportname", report.createReportName());
		report.setValue("userid", getUserInfo().getUserName());
		report.setValue("changedate", new Date());
		return report;
	}
}
