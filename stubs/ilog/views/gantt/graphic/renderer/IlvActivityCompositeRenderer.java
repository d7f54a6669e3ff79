// Stand-in for the Gantt charting library's composite renderer
// (ilog.views.gantt.graphic.renderer.IlvActivityCompositeRenderer): draws its renderers in the order
// added; a tooltip comes from the topmost renderer under the point that has one.
package ilog.views.gantt.graphic.renderer;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.graphic.IlvActivityGraphic;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the child renderers in the order added. getBounds joins the child bounds into one, or
 * gives null if there are none. Tooltips check the children from last to first, skipping any whose
 * bounds miss the point or that return null.
 */
public class IlvActivityCompositeRenderer implements IlvActivityRenderer {

	private final List<IlvActivityRenderer> renderers = new ArrayList<IlvActivityRenderer>();

	public void addRenderer(IlvActivityRenderer renderer) {
		renderers.add(renderer);
	}

	protected List<IlvActivityRenderer> getRenderers() {
		return renderers;
	}

	public void draw(Graphics dst, IlvActivityGraphic ag, IlvTransformer t) {
		for (IlvActivityRenderer r : getRenderers())
			r.draw(dst, ag, t);
	}

	public IlvRect getBounds(IlvActivityGraphic ag, IlvTransformer t) {
		IlvRect bounds = null;
		for (IlvActivityRenderer r : getRenderers()) {
			IlvRect b = r.getBounds(ag, t);
			if (bounds == null)
				bounds = b;
			else
				bounds.add(b);
		}
		return bounds;
	}

	public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		List<IlvActivityRenderer> list = getRenderers();
		for (int i = list.size() - 1; i >= 0; i--) {
			IlvActivityRenderer r = list.get(i);
			IlvRect b = r.getBounds(ag, t);
			if (b == null || !b.contains(p))
				continue;
			String text = r.getToolTipText(ag, p, t);
			if (text != null)
				return text;
		}
		return null;
	}
}
