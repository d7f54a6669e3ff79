package psdi.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Base of the program's checked exceptions: its message is the error group and key ("group#key"),
 * then its parameters, if any.
 */
public class MXException extends Exception {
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
		super(errorGroup + "#" + errorKey + (params == null ? "" : " " + Arrays.stream(params).map(String::valueOf).collect(Collectors.joining(", ")))
				+ (cause == null ? "" : ": " + cause.getMessage()), cause);
	}
}
