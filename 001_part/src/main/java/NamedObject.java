import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * An object of the namespace (the namespace itself, an account or a group):
 * its object ID and its names by locale.
 */
public class NamedObject {

	protected String objectID;
	private HashMap names = new HashMap();

	public NamedObject(String objectID) {
		this.objectID = objectID;
	}

	public String getObjectID() {
		return objectID;
	}

	public void addName(Locale locale, String name) {
		names.put(locale, name);
	}

	public Collection getNames() {
		return names.values();
	}
}
