import java.util.Locale;

/**
 * A user of the namespace ("u:" + user id) with its user name and locales.
 */
public class Account extends NamedObject {

	private String userName;
	private Locale productLocale;
	private Locale contentLocale;

	public Account(String objectID) {
		super(objectID);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setProductLocale(Locale productLocale) {
		this.productLocale = productLocale;
	}

	public Locale getContentLocale() {
		return contentLocale;
	}

	public void setContentLocale(Locale contentLocale) {
		this.contentLocale = contentLocale;
	}
}
