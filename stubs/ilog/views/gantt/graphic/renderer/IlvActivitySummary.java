// Stand-in for the Gantt charting library's summary renderer
// (ilog.views.gantt.graphic.renderer.IlvActivitySummary): a main bar with start and end symbols on top.
package ilog.views.gantt.graphic.renderer;

import java.util.ArrayList;
import java.util.List;

public class IlvActivitySummary extends IlvActivityCompositeRenderer {

	private IlvActivityRenderer mainBar;
	private IlvActivityRenderer startSymbol;
	private IlvActivityRenderer endSymbol;

	public void setMainBar(IlvActivityRenderer renderer) {
		mainBar = renderer;
	}

	public void setStartSymbol(IlvActivityRenderer renderer) {
		startSymbol = renderer;
	}

	public void setEndSymbol(IlvActivityRenderer renderer) {
		endSymbol = renderer;
	}

	protected List<IlvActivityRenderer> getRenderers() {
		List<IlvActivityRenderer> list = new ArrayList<IlvActivityRenderer>();
		for (IlvActivityRenderer r : new IlvActivityRenderer[] {mainBar, startSymbol, endSymbol})
			if (r != null)
				list.add(r);
		return list;
	}
}
