// Stand-in for the Gantt charting library's bar renderer (ilog.views.gantt.graphic.renderer.IlvActivityBar):
// fills the activity's span of its row with the background and outlines it with the foreground; the
// tooltip is the start, end or centre text by where the point falls on the bar.
package ilog.views.gantt.graphic.renderer;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.graphic.IlvActivityGraphic;

import java.awt.Color;
import java.awt.Graphics;

public class IlvActivityBar implements IlvActivityRenderer {

	/** Width in pixels of the start and end zones of the bar. */
	private static final float EDGE = 4;

	private Color background = Color.white;
	private Color foreground = Color.black;

	public void setBackground(Color background) {
		this.background = background;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public IlvRect getBounds(IlvActivityGraphic ag, IlvTransformer t) {
		IlvActivity activity = ag.getActivity();
		return ag.getGanttRow().getBounds(activity.getStartTime(), activity.getEndTime(), t);
	}

	public void draw(Graphics dst, IlvActivityGraphic ag, IlvTransformer t) {
		IlvRect r = getBounds(ag, t);
		dst.setColor(background);
		dst.fillRect((int)r.x, (int)r.y, (int)r.width, (int)r.height);
		dst.setColor(foreground);
		dst.drawRect((int)r.x, (int)r.y, (int)r.width - 1, (int)r.height - 1);
	}

	public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		IlvRect r = getBounds(ag, t);
		float edge = Math.min(EDGE, r.width / 4);
		if (p.x <= r.x + edge)
			return getToolTipStartText(ag, p, t);
		if (p.x >= r.x + r.width - edge)
			return getToolTipEndText(ag, p, t);
		return getToolTipCenterText(ag, p, t);
	}

	public String getToolTipCenterText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		return null;
	}

	public String getToolTipStartText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		return null;
	}

	public String getToolTipEndText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		return null;
	}
}
