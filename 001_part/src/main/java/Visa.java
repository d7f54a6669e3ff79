import com.cognos.CAM_AAA.authentication.IVisa;
import com.cognos.CAM_AAA.authentication.UnrecoverableException;

import java.util.Vector;

/**
 * The visa of a logged on user: its account and the groups it belongs to.
 * Subclasses generate the credentials.
 */
public abstract class Visa implements IVisa {

	private Account account;
	private Vector groups = new Vector();

	public void init(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public void addGroup(Group group) {
		groups.add(group);
	}

	public Group[] getGroups() {
		return (Group[]) groups.toArray(new Group[groups.size()]);
	}

	public void destroy() throws UnrecoverableException {
		account = null;
		groups.clear();
	}
}
