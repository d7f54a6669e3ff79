/*
 * Remote callers can read only the report engine's state through this interface.
 */
package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.RemoteException;

/**
 * The report administration service.
 */
public interface ReportAdminServiceRemote {
	int getReportEngineState() throws RemoteException;
}
