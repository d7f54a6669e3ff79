package psdi.webclient.controls;

import java.util.ArrayList;
import java.util.List;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A table column: its first component (of type "tablecol") describes it; it knows its cells.
 */
public class TableCol extends ControlInstance {
	int columnNum;
	final List<String> tableCells = new ArrayList<String>();

	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}

	public void addTableCell(String cellId) {
		tableCells.add(cellId);
	}
}
