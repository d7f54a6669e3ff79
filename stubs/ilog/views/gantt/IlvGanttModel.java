// Stand-in for the Gantt charting library's data model (ilog.views.gantt.IlvGanttModel): the activities.
package ilog.views.gantt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IlvGanttModel {

	private final List<IlvActivity> activities = new ArrayList<IlvActivity>();

	public void addActivity(IlvActivity activity) {
		activities.add(activity);
	}

	public Iterator<IlvActivity> activityIterator() {
		return activities.iterator();
	}
}
