package psdi.util;

/**
 * A set of flags held as the bits of one long.
 */
public class BitFlag {
	private long flags;

	public boolean isFlagSet(long flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(long flag, boolean state) {
		flags = state ? flags | flag : flags & ~flag;
	}
}
