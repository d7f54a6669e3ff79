package psdi.util;

/**
 * A failure of the system rather than of the user's input.
 */
public class MXSystemException extends MXException {
	public MXSystemException(String errorGroup, String errorKey) {
		super(errorGroup, errorKey);
	}

	public MXSystemException(String errorGroup, String errorKey, Throwable cause) {
		super(errorGroup, errorKey, cause);
	}
}
