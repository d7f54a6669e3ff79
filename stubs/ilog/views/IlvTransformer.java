// Stand-in for the Gantt charting library's transformer (ilog.views.IlvTransformer): the affine map
// x' = m11*x + m12*y + x0, y' = m21*x + m22*y + y0 from chart units to view pixels.
package ilog.views;

public class IlvTransformer {

	private final double m11, m12, m21, m22, x0, y0;

	public IlvTransformer(double m11, double m12, double m21, double m22, double x0, double y0) {
		this.m11 = m11;
		this.m12 = m12;
		this.m21 = m21;
		this.m22 = m22;
		this.x0 = x0;
		this.y0 = y0;
	}

	/** Transforms the point in place. */
	public void apply(IlvPoint p) {
		float x = p.x;
		p.x = (float)(m11 * x + m12 * p.y + x0);
		p.y = (float)(m21 * x + m22 * p.y + y0);
	}
}
