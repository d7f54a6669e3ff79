import java.util.Vector;

/**
 * A group of the namespace ("g:" + group name) with its member accounts.
 */
public class Group extends NamedObject {

	private Vector members = new Vector();

	public Group(String objectID) {
		super(objectID);
	}

	public void addMember(Account member) {
		members.add(member);
	}

	public Account[] getMembers() {
		return (Account[]) members.toArray(new Account[members.size()]);
	}
}
