// Stand-in for the Gantt charting library's event (ilog.views.gantt.event.VisibleTimeChangedEvent).
package ilog.views.gantt.event;

public class VisibleTimeChangedEvent extends TimeChangedEvent {

	public VisibleTimeChangedEvent(IlvTimeScrollable source) {
		super(source);
	}
}
