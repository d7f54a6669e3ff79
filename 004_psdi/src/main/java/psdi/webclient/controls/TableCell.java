package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A cell of a table row, in one column; it holds the control that shows the value.
 */
public class TableCell extends ControlInstance {
	String columnId;
	int columnNum;
	int rowNum;
	TableCol column;

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public void setColumn(TableCol column) {
		this.column = column;
	}
}
