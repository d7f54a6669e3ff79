package psdi.webclient.system.controller;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class Utility {
	/**
	 * Hands the event to the session it was made in.
	 */
	public static int sendEvent(WebClientEvent event) throws MXException, RemoteException {
		return event.getWebClientSession().handleEvent(event);
	}
}
