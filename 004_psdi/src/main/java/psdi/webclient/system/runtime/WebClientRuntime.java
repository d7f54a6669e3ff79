package psdi.webclient.system.runtime;

import psdi.server.MXServer;

public class WebClientRuntime {
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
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
