// Stand-in for the Gantt charting library's activity type (ilog.views.gantt.IlvActivity).
package ilog.views.gantt;

import java.util.Date;

public interface IlvActivity extends IlvHierarchyNode {

	String getID();

	Date getStartTime();

	Date getEndTime();
}
