// Stand-in for the Gantt charting library's event (ilog.views.gantt.event.VisibleDurationChangedEvent).
package ilog.views.gantt.event;

public class VisibleDurationChangedEvent extends TimeChangedEvent {

	public VisibleDurationChangedEvent(IlvTimeScrollable source) {
		super(source);
	}
}
