// Stand-in for the Gantt charting library's table (ilog.views.gantt.swing.IlvJTable): a JTable whose rows
// are the chart's rows and whose columns are IlvJTableColumns; its tooltips come from a ToolTipPolicy.
package ilog.views.gantt.swing;

import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.IlvScheduleChart;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Rows come from the chart and columns from the added IlvJTableColumns, each taking the next model
 * index. Over a cell with a policy set, the tooltip text and place come from the policy, which
 * gets the cell value as a string; otherwise they come from JTable.
 */
public class IlvJTable extends JTable {

	public interface ToolTipPolicy {

		Point getToolTipLocation(IlvJTable table, MouseEvent event, int row, int column);

		String getToolTipText(IlvJTable table, MouseEvent e, IlvHierarchyNode row, String value, int rowIndex,
				int columnIndex);
	}

	private final IlvScheduleChart chart;
	private final List<IlvJTableColumn> columns = new ArrayList<IlvJTableColumn>();
	private ToolTipPolicy toolTipPolicy;

	public IlvJTable(IlvScheduleChart chart) {
		this.chart = chart;
		setAutoCreateColumnsFromModel(false);
		setModel(new AbstractTableModel() {
			public int getRowCount() {
				return IlvJTable.this.chart.getRowCount();
			}

			public int getColumnCount() {
				return columns.size();
			}

			public Object getValueAt(int row, int column) {
				return columns.get(column).getValue(IlvJTable.this.chart.getRow(row));
			}
		});
	}

	public void addColumn(IlvJTableColumn column) {
		column.getColumn().setModelIndex(columns.size());
		columns.add(column);
		addColumn(column.getColumn());
	}

	public IlvJTableColumn getTableColumn(int column) {
		return columns.get(getColumn(column).getModelIndex());
	}

	public TableColumn getColumn(int column) {
		return getColumnModel().getColumn(column);
	}

	public void setToolTipPolicy(ToolTipPolicy policy) {
		toolTipPolicy = policy;
	}

	public String getToolTipText(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if (toolTipPolicy == null || row < 0 || column < 0)
			return super.getToolTipText(e);
		Object value = getValueAt(row, column);
		return toolTipPolicy.getToolTipText(this, e, chart.getRow(row), value == null ? null : value.toString(),
				row, column);
	}

	public Point getToolTipLocation(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if (toolTipPolicy == null || row < 0 || column < 0)
			return super.getToolTipLocation(e);
		return toolTipPolicy.getToolTipLocation(this, e, row, column);
	}
}
