// Stand-in for the Gantt charting library's symbol renderer
// (ilog.views.gantt.graphic.renderer.IlvActivitySymbol): a marker in the foreground colour at the top of
// the row, spanning the times read from the activity's start and end time properties. Shape 0 is a
// triangle pointing down, any other shape a square.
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

	private int shape;
	private Color foreground = Color.black;
	private String startTimeProperty = "startTime";
	private String endTimeProperty = "endTime";

	public void setShape(int shape) {
		this.shape = shape;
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
		if (shape == 0)
			dst.fillPolygon(new int[] {(int)r.x, (int)(r.x + r.width), (int)(r.x + r.width / 2)},
					new int[] {(int)r.y, (int)r.y, (int)(r.y + r.height)}, 3);
		else
			dst.fillRect((int)r.x, (int)r.y, (int)r.width, (int)r.height);
	}

	public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		return null;
	}
}
