// Stand-in for the Gantt charting library's duration (ilog.views.gantt.IlvDuration), in milliseconds.
package ilog.views.gantt;

public class IlvDuration {

	private final long millis;

	public IlvDuration(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}
}
