// Stand-in for the Gantt charting library's table column (ilog.views.gantt.swing.IlvJTableColumn): a
// Swing column and the value it shows for a row node.
package ilog.views.gantt.swing;

import ilog.views.gantt.IlvHierarchyNode;

import javax.swing.table.TableColumn;

public abstract class IlvJTableColumn {

	private final TableColumn column = new TableColumn();

	public IlvJTableColumn(Object identifier, Object headerValue) {
		column.setIdentifier(identifier);
		column.setHeaderValue(headerValue);
	}

	public TableColumn getColumn() {
		return column;
	}

	public abstract Object getValue(IlvHierarchyNode node);
}
