package psdi.util;

/**
 * An error in what the user asked for, told to the user by its group and key.
 */
public class MXApplicationException extends MXException {
	public MXApplicationException(String errorGroup, String errorKey) {
		super(errorGroup, errorKey);
	}

	public MXApplicationException(String errorGroup, String errorKey, Object[] params) {
		super(errorGroup, errorKey, params);
	}

	public MXApplicationException(String errorGroup, String errorKey, Object[] params, Throwable cause) {
		super(errorGroup, errorKey, params, cause);
	}
}
