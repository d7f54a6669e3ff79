// Stand-in for the Gantt charting library's symbol renderer
// (ilog.views.gantt.graphic.renderer.IlvActivitySymbol): a marker in the foreground colour at the top of
// the row, spanning the times read from the activity's start and end time properties: a triangle
// pointing down, the one shape (0) that the code sets.
package ilog.views.gantt.graphic.renderer;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Date;

public class IlvActivitySymbol implements IlvActivityRenderer {

	private Color foreground = Color.black;
	private String startTimeProperty = "startTime";
	private String endTimeProperty = "endTime";

	public void setShape(int shape) {
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void setStartTimeProperty(String property) {
		startTimeProperty = property;
	}

	public void setEndTimeProperty(String property) {
		endTimeProperty = property;
	}

	public IlvRect getBounds(IlvActivityGraphic ag, IlvTransformer t) {
		IlvGeneralActivity activity = (IlvGeneralActivity)ag.getActivity();
		IlvRect r = ag.getGanttRow().getBounds((Date)activity.getProperty(startTimeProperty),
				(Date)activity.getProperty(endTimeProperty), t);
		float size = r.height / 2;
		return new IlvRect(r.x - size / 2, r.y, r.width + size, size);
	}

	public void draw(Graphics dst, IlvActivityGraphic ag, IlvTransformer t) {
		IlvRect r = getBounds(ag, t);
		dst.setColor(foreground);
		dst.fillPolygon(new int[] {(int)r.x, (int)(r.x + r.width), (int)(r.x + r.width / 2)},
				new int[] {(int)r.y, (int)r.y, (int)(r.y + r.height)}, 3);
	}

	public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		return null;
	}
}
