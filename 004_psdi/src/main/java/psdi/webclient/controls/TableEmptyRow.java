package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * The row a table shows when its bean has no rows: one cell, under no column, with a text.
 */
public class TableEmptyRow extends TableRow {
	public int getRowType() {
		return NOCOLUMNS;
	}

	boolean createCell(ControlInstance column) {
		innerControl = page.createRuntimeControlInstance(tableCell.getId() + "_text", "statictext", tableCell);
		return true;
	}

	boolean createCell(ControlInstance column, ControlInstance child) {
		return createCell(column);
	}
}
