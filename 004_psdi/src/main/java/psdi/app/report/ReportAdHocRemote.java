/*
 * Declares the remote calls of a query-based report, each carried out by ReportAdHoc over the
 * report's chosen fields, filter and saved design, and each able to fail with RemoteException as
 * well as MXException.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A query-based report.
 */
public interface ReportAdHocRemote extends MboRemote {
	/**
	 * Renumbers the chosen columns first, so the added attributes get column orders after the last
	 * existing one.
	 */
	void addAllAttributes() throws MXException, RemoteException;

	void reorderColumns() throws MXException, RemoteException;

	void removeAllAttributes() throws MXException, RemoteException;

	void clearFields(String type) throws MXException, RemoteException;

	String getDuplicateReportName() throws MXException, RemoteException;

	boolean hasDuplicateReportTitle() throws MXException, RemoteException;

	String createReportName() throws MXException, RemoteException;

	void initializeObjectStructureInfo() throws MXException, RemoteException;

	void setSelectedAttributes() throws MXException, RemoteException;

	void createReport() throws MXException, RemoteException;

	String getReportXML() throws MXException, RemoteException;

	void setLabelSyncFlag() throws MXException, RemoteException;

	int getReportNum() throws MXException, RemoteException;
}
