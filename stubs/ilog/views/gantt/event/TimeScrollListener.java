// Stand-in for the Gantt charting library's time scroll listener (ilog.views.gantt.event.TimeScrollListener).
package ilog.views.gantt.event;

import java.util.EventListener;

public interface TimeScrollListener extends EventListener {

	void minVisibleTimeChanged(TimeChangedEvent event);

	void maxVisibleTimeChanged(TimeChangedEvent event);

	void visibleTimeChanged(VisibleTimeChangedEvent event);

	void visibleDurationChanged(VisibleDurationChangedEvent event);
}
