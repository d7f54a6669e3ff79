// Stand-in for the Gantt charting library's rectangle class (ilog.views.IlvRect): a float rectangle.
package ilog.views;

import java.awt.geom.Rectangle2D;

public class IlvRect extends Rectangle2D.Float {

	public IlvRect(float x, float y, float width, float height) {
		super(x, y, width, height);
	}
}
