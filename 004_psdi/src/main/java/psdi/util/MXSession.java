package psdi.util;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * A user's connection to the server: the sets it opens belong to that user.
 */
public class MXSession {
	private final UserInfo userInfo;

	public MXSession(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public MboSetRemote getMboSet(String name) throws MXException, RemoteException {
		return MXServer.getMXServer().getMboSet(name, userInfo);
	}

	public Object lookup(String serviceName) throws MXException, RemoteException {
		return MXServer.getMXServer().lookup(serviceName);
	}

	public MXServer getMXServerRemote() {
		return MXServer.getMXServer();
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
