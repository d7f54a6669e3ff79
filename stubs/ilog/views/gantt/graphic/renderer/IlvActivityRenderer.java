// Stand-in for the Gantt charting library's activity renderer type
// (ilog.views.gantt.graphic.renderer.IlvActivityRenderer).
package ilog.views.gantt.graphic.renderer;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.graphic.IlvActivityGraphic;

import java.awt.Graphics;

public interface IlvActivityRenderer {

	void draw(Graphics dst, IlvActivityGraphic ag, IlvTransformer t);

	IlvRect getBounds(IlvActivityGraphic ag, IlvTransformer t);

	/** The tooltip for the view point p, or null. */
	String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t);
}
