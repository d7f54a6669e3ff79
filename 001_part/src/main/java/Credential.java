/*
 * Collects credentials as named lists of string values; each read copies the values into a new
 * array, and gives null when nothing has been added for that name or at all.
 */
import com.cognos.CAM_AAA.authentication.ICredential;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class Credential implements ICredential {

	/**
	 * Maps each name to a Vector of its values; created on the first add.
	 */
	private HashMap credentials = null;

	public Credential() {
	}

	public String[] getCredentialNames() {
		if (credentials != null) {
			Set keys = credentials.keySet();
			return (String[]) keys.toArray(new String[keys.size()]);
		}
		else {
			return null;
		}
	}

	public void addCredentialValue(String credentialName,
			String credentialValue) {
		if (credentials == null)
			credentials = new HashMap();

		Vector credValues = (Vector) credentials.get(credentialName);
		if (credValues == null) {
			credValues = new Vector();
			credentials.put(credentialName, credValues);
		}
		// A repeated value is stored again, after the earlier ones.
		credValues.add(credentialValue);
	}

	public String[] getCredentialValue(String credentialName) {
		if (credentials != null) {
			Vector credValues = (Vector) credentials.get(credentialName);
			if (credValues != null) {
				return (String[]) credValues
						.toArray(new String[credValues.size()]);
			}
		}
		return null;
	}
}
