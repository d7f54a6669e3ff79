package psdi.webclient.controls;

import java.util.Map;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;

/**
 * A table's body: its TableCol children are the columns; it adds one row for each row of the
 * table's bean (rownum 0, 1, ...), or an empty row when there is none.
 */
public class TableBody extends ControlInstance {
	public void initialize() {
		if (amIinitialize)
			return;
		amIinitialize = true;
		DataBean bean = getDataBean();
		PageInstance page = getPage();
		int row = 0;
		for (; bean.hasRow(row); row++)
			page.createRuntimeControlInstance(getId() + "_tr" + row, "tablerow", this).setProperty("rownum", String.valueOf(row));
		if (row == 0)
			page.createRuntimeControlInstance(getId() + "_empty", "tableemptyrow", this);
	}

	/**
	 * Gives the control each property of the column that it lacks.
	 */
	public void propagateProperties(ControlInstance from, ControlInstance to) {
		for (Map.Entry<String, String> property : from.getProperties().entrySet()) {
			if (to.getProperty(property.getKey()).length() == 0)
				to.setProperty(property.getKey(), property.getValue());
		}
	}
}
