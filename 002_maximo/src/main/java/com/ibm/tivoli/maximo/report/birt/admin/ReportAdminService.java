package com.ibm.tivoli.maximo.report.birt.admin;

import psdi.server.MXServer;

/**
 * The report administration service. The report engine, a renderer, is not part of this program:
 * its host tells the service the engine's state, 0 ready, 1 no concurrent run allowed, 2
 * overloaded. It starts at 1 when mxe.report.birt.maxconcurrentrun is 0, else at 0.
 */
public class ReportAdminService implements ReportAdminServiceRemote {
	private int reportEngineState = "0".equals(MXServer.getMXServer().getProperty("mxe.report.birt.maxconcurrentrun")) ? 1 : 0;

	public int getReportEngineState() {
		return reportEngineState;
	}

	public void setReportEngineState(int reportEngineState) {
		this.reportEngineState = reportEngineState;
	}
}
