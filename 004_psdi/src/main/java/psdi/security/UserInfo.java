package psdi.security;

/**
 * The user a session and its sets work for.
 */
public class UserInfo {
	private final String userName;

	public UserInfo(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
