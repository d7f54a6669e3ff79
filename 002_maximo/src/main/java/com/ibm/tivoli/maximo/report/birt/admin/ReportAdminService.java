package com.ibm.tivoli.maximo.report.birt.admin;

import psdi.server.MXServer;

/**
 * The report administration service. The report engine, a renderer, is not part of this program:
 * its state is 1 (no concurrent run allowed) when mxe.report.birt.maxconcurrentrun is 0, else 0
 * (ready).
 */
public class ReportAdminService implements ReportAdminServiceRemote {
	private int reportEngineState = "0".equals(MXServer.getMXServer().getProperty("mxe.report.birt.maxconcurrentrun")) ? 1 : 0;

	public int getReportEngineState() {
		return reportEngineState;
	}
}
