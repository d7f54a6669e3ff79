package psdi.dbmanage;

import psdi.dbmanage.taglog.COMMENT;

/**
 * Runs the script runners of the update.
 */
public class Utility {
	/** Runs the script; on an error, the number of the last statement that ran goes to the log. */
	public static void runDbcScriptLastGoodLine(ScriptRun runner) throws Exception {
		try {
			runner.run();
		} catch (Exception e) {
			if (runner.logger != null)
				runner.logger.log(COMMENT.tag(), new Object[] { "Error in " + runner.script.getName()
						+ ", last good statement: " + runner.getLastGoodLine() });
			throw e;
		}
	}
}
