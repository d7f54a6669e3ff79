package psdi.webclient.controls;

import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;

/**
 * A table row showing one row of the table's bean.
 */
public class TableDataRow extends TableRow {
	public int getRowType() {
		return DATAROW;
	}

	/**
	 * The column's cell gets a text box with the column's components.
	 */
	boolean createCell(ControlInstance column) {
		innerControl = page.createRuntimeControlInstance(tableCell.getId() + "_" + innerControlType, innerControlType, tableCell);
		copyComponents(column);
		return true;
	}

	/**
	 * The cell gets a copy of the column's child control, with its properties and components.
	 */
	boolean createCell(ControlInstance column, ControlInstance child) {
		innerControl = page.createRuntimeControlInstance(tableCell.getId() + "_" + child.getId(), child.getType(), tableCell);
		innerControl.getProperties().putAll(child.getProperties());
		copyComponents(child);
		return true;
	}

	private void copyComponents(ControlInstance from) {
		for (ComponentInstance component : from.getComponents()) {
			ComponentInstance copy = page.createComponentInstance(innerControl.getId() + "_" + component.getId(), component.getType(), innerControl);
			copy.getProperties().putAll(component.getProperties());
		}
	}
}
