package psdi.util;

/**
 * A question to the user, answered yes, no or cancel: the event that asked it is sent again with
 * the answer as its message return.
 */
public class MXApplicationYesNoCancelException extends MXApplicationException {
	public MXApplicationYesNoCancelException(String id, String errorGroup, String errorKey) {
		super(errorGroup, errorKey);
	}
}
