package psdi.util;

/**
 * Base of the program's checked exceptions: an error group and key, with optional parameters.
 */
public class MXException extends Exception {
	private final String errorGroup;
	private final String errorKey;
	private final Object[] params;

	public MXException(String errorGroup, String errorKey) {
		this(errorGroup, errorKey, null, null);
	}

	public MXException(String errorGroup, String errorKey, Object[] params) {
		this(errorGroup, errorKey, params, null);
	}

	public MXException(String errorGroup, String errorKey, Throwable cause) {
		this(errorGroup, errorKey, null, cause);
	}

	public MXException(String errorGroup, String errorKey, Object[] params, Throwable cause) {
		super(errorGroup + "#" + errorKey + (cause == null ? "" : ": " + cause.getMessage()), cause);
		this.errorGroup = errorGroup;
		this.errorKey = errorKey;
		this.params = params;
	}

	public String getErrorGroup() {
		return errorGroup;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public Object[] getParameters() {
		return params;
	}
}
