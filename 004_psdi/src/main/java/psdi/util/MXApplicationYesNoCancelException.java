package psdi.util;

/**
 * A question to the user, answered yes, no or cancel: the event that asked it is sent again with
 * the answer as its message return.
 */
public class MXApplicationYesNoCancelException extends MXApplicationException {
	public static final int YES = 2;
	public static final int NO = 4;
	public static final int CANCEL = 8;

	private final String id;

	public MXApplicationYesNoCancelException(String id, String errorGroup, String errorKey) {
		super(errorGroup, errorKey);
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
