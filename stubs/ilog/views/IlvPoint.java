// Stand-in for the Gantt charting library's point class (ilog.views.IlvPoint): a float point.
package ilog.views;

import java.awt.geom.Point2D;

public class IlvPoint extends Point2D.Float {

	public IlvPoint(float x, float y) {
		super(x, y);
	}
}
