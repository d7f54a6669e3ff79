package psdi.webclient.system.runtime;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class WebClientRuntime {
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Sends an event of the type to the target in the session.
	 */
	public static int sendEvent(WebClientSession clientSession, String targetId, String type, Object value)
			throws MXException, RemoteException {
		return Utility.sendEvent(new WebClientEvent(type, targetId, value, clientSession));
	}

	/**
	 * The server's property of that name, else the default.
	 */
	public static String getWebClientSystemProperty(String name, String defaultValue) {
		MXServer server = MXServer.getMXServer();
		String value = server == null ? null : server.getProperty(name);
		return value == null ? defaultValue : value;
	}
}
