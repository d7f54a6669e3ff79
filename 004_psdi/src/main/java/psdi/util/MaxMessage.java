package psdi.util;

/**
 * A message of the given group and key.
 */
public class MaxMessage {
	private final String group;
	private final String key;

	public MaxMessage(String group, String key) {
		this.group = group;
		this.key = key;
	}

	public String getMessage() {
		return group + "#" + key;
	}
}
