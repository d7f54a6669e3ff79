// Stand-in for the Gantt charting library's activity graphic (ilog.views.gantt.graphic.IlvActivityGraphic):
// one activity shown in one row.
package ilog.views.gantt.graphic;

import ilog.views.gantt.IlvActivity;

public class IlvActivityGraphic {

	private final IlvGanttRow row;
	private final IlvActivity activity;

	public IlvActivityGraphic(IlvGanttRow row, IlvActivity activity) {
		this.row = row;
		this.activity = activity;
	}

	public IlvActivity getActivity() {
		return activity;
	}

	public IlvGanttRow getGanttRow() {
		return row;
	}
}
