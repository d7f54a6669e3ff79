package psdi.webclient.controls;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.DatasrcInstance;

/**
 * A table over its data bean; its body holds the columns and the rows. rowSelect and rowSelectAll
 * are its row selection boxes.
 */
public class Table extends DatasrcInstance {
	DataBean tableBean;
	ComponentInstance rowSelect = new ComponentInstance();
	ComponentInstance rowSelectAll = new ComponentInstance();

	public Table() {
		addComponent(rowSelect);
		addComponent(rowSelectAll);
	}

	public void initialize() {
		tableBean = getDataBean();
	}

	public boolean getFlagValue(long flag) {
		return tableBean.getTableStateFlags().isFlagSet(flag);
	}

	/**
	 * The selection boxes show in select mode (flag 32768).
	 */
	public void setRowSelectVis() {
		String visible = String.valueOf(getFlagValue(32768L));
		rowSelect.setProperty("visible", visible);
		rowSelectAll.setProperty("visible", visible);
	}

	public void setCurrentRow(int row) throws MXException {
		tableBean.setCurrentRow(row);
	}
}
