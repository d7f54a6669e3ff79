/*
 * Serves as the abstract base for one table row. On initialize it finds its TableBody and Table
 * parents and the table's data bean, builds a runtime tablecell for each TableCol of the body, and
 * lets the subclass's createCell add the inner control, whose components are then bound to the
 * bean. The row index comes from the rownum property or the current event row, and negative
 * constants mark title, filter and other non-data rows. toggleselectrow toggles selection on the
 * bean and then may move the table's current row, depending on the async setting and table flags.
 */
package psdi.webclient.controls;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public abstract class TableRow extends ControlInstance {
	/**
	 * getRow and getRenderRow accept a rownum only when it is TITLEROW or higher, so
	 * TOGGLESELECTROW (-4) always falls back to the event row.
	 */
	public static final int TOGGLESELECTROW = -4;
	public static final int TITLEROW  = -3;
	public static final int FILTERROW = -2;
	public static final int NOCOLUMNS = -1;
	public static final int DATAROW   = 0;
	final int ROW_HEIGHT=19;
	TableBody tableBodyControl;
	Table tableControl;
	DataBean tableBean;
	boolean tableReadOnly;
	int colCount = 0;
	String innerControlType = "table-textbox";
	/**
	 * Below every row constant until initialize reads the rownum property.
	 */
	String rowNum = "-5";
	PageInstance page;
	ControlInstance innerControl;
	String columnEvent="";
	String eventValue="";
	String imageName="";
	String imageTitle="";
	int dataType = 0;
	String newId = "";
	boolean sortable;
	String colType;
	int columnNum = 0;
	ControlInstance tableCell; 
	
	public abstract int getRowType();
	
	public void initialize() {
		// Guards the instance so cells and inner controls are built only once.
		if (amIinitialize) return;
		amIinitialize = true;
		page = getPage();
		// The casts require the parent to be a TableBody whose parent is a Table; any other parent
		// throws ClassCastException.
		tableBodyControl = (TableBody) getParentInstance(); 
		tableControl = (Table)tableBodyControl.getParentInstance();
		tableBean = tableControl.getDataBean();
		tableReadOnly = tableControl.getProperty("inputmode").equalsIgnoreCase("readonly");
		
		// Rows showing the application's results bean are read-only even when inputmode allows
		// editing.
		tableReadOnly = tableReadOnly || tableBean == getWebClientSession().getCurrentApp().getResultsBean();

		List<BaseInstance> childContols = tableBodyControl.getChildren();

		// Only TableCol children count as columns; colCount is their number.
		ArrayList<TableCol> tableCols = new ArrayList<TableCol>();
		for (BaseInstance child : childContols) {
			if (child instanceof TableCol) {
				tableCols.add((TableCol)child);
			}
		}
		
		colCount = tableCols.size();
		rowNum = getProperty("rownum");

		// An empty row gets one cell with no column instead of one per column.
		if (this instanceof TableEmptyRow) {
			tableCell = page.createRuntimeControlInstance(newId+"_cell", "tablecell",this);
			createCell(null);
			if (innerControl != null) {
				innerControl.broadcastEvent(new WebClientEvent("initialize",innerControl.getId(),null,getWebClientSession()));
			}
		} else {
			columnNum = 0;
			// A column is sortable unless its own sortable property is "false"; for a tablecol
			// component, a body whose sortable is not exactly "true" turns it off.
			boolean bodySortable = tableBodyControl.getProperty("sortable").equals("true");
			for(TableCol columnControl : tableCols) {
				tableCell = null;
				String columnType = columnControl.getProperty("type");
				columnControl.setColumnNum(columnNum);
				List<BaseInstance> columnChildren = columnControl.getChildren();
				List<ComponentInstance> columnComponents = columnControl.getComponents();

				Iterator<ComponentInstance> columIterator = columnComponents.iterator();
				ComponentInstance columnComponent = null;
				columnEvent = columnControl.getProperty("mxevent");
				eventValue = columnControl.getProperty("eventvalue");
				colType = columnControl.getProperty("type");
				
				imageName = columnControl.getProperty("mxevent_icon");
				if (WebClientRuntime.isNull(imageName)) {
					imageName = columnControl.getProperty("imagename");
				}
				
				imageTitle = columnControl.getProperty("mxevent_desc");
				sortable = !columnControl.getProperty("sortable").equalsIgnoreCase("false");

				
				// The body runs at most once per column, because columnComponent is set on the
				// first pass, so columnNum advances only for columns with at least one component.
				while (columnComponent == null && columIterator.hasNext()) {
					columnComponent = columIterator.next();
					newId = columnControl.getId()+ "_"+rowNum;
					if (columnComponent.getType().equalsIgnoreCase("tablecol")) {
						String inttype = columnComponent.getProperty("inttype");
						if (inttype.equals("")) {
							inttype = "0";
						}
						// An empty inttype becomes 0; a non-numeric value throws
						// NumberFormatException.
						dataType = Integer.parseInt(inttype);
						if (!bodySortable) {
							sortable = false;
						}

						// With column "col1" and rownum "5" the cell id is "cell_col1_5"; rownum
						// must parse as an int for setRowNum.
						tableCell = page.createRuntimeControlInstance("cell_"+newId,"tablecell",this);
						((TableCell)tableCell).setColumnId(columnControl.getId());
						((TableCell)tableCell).setColumnNum(columnNum);
						((TableCell)tableCell).setRowNum(Integer.parseInt(rowNum));
						
						columnControl.addTableCell(tableCell.getId());
												
						propagateProperties(columnControl, tableCell);
						
						// A column with no child controls gets one inner control from
						// createCell(column); otherwise createCell runs once for each child.
						if (columnChildren == null || columnChildren.size() == 0) {
							if (createCell(columnControl)) {
								if (innerControl != null) {
									innerControl.setPropertyUncle(columnControl);
									// Select-toggle columns are hidden on the results bean unless
									// it is in subselect mode.
									if (
										(columnEvent.equalsIgnoreCase("toggleselectrow")
											||
										columnEvent.equalsIgnoreCase("selectallrows"))
										&&
										tableBean == getPage().getAppInstance().getResultsBean()
										&&
										!tableBean.isSubSelect()	
									){
										innerControl.setProperty("visible","false");											
									}									
									Iterator<ComponentInstance> components = innerControl.getComponents().iterator();
									bindComponents(components);
									innerControl.broadcastEvent(new WebClientEvent("initialize",innerControl.getId(),null,getWebClientSession()));
								}   
							}
						} else {
							Iterator<BaseInstance> childList = columnChildren.iterator();
							while (childList != null && childList.hasNext()) {
								ControlInstance childControl = (ControlInstance) childList.next();
								createCell(columnControl, childControl);
								if (innerControl != null) {
									propagateProperties(columnControl, innerControl);
									// Filter-row controls switch to query input, and title-row
									// link columns lose their event.
									if (innerControl.isOnTableFilterRow()) {
										innerControl.setProperty("inputmode", "query");
									}
									if (innerControl.isOnTableTitleRow() && columnType.equalsIgnoreCase("link")) {
										innerControl.setProperty("mxevent", "");
									}
									Iterator<ComponentInstance> components = innerControl.getComponents().iterator();							
									bindComponents(components);

									innerControl.broadcastEvent(new WebClientEvent("initialize",innerControl.getId(),null,getWebClientSession()));
								} 								
							}
						}						
					}
					columnNum++;
					// tableCell stays null when the component is not a tablecol, so only built
					// cells receive the column.
					if (tableCell instanceof TableCell) {
						((TableCell)tableCell).setColumn(columnControl);
					}
				}
			}
		}
	}
	
	abstract boolean createCell(ControlInstance column);

	abstract boolean createCell(ControlInstance column, ControlInstance child);

	public boolean tableHasData() {
		return tableBean.hasPageRows();
	}

	public boolean isrowselected() {
		try {
			// 4096: all rows selected flag
			return tableBean.isSelected(getRenderRow()) || tableControl.getFlagValue(4096);
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean hasData() {
		try {
			// A missing or non-numeric rownum makes this return false.
			int row = Integer.parseInt(getProperty("rownum"));

			return tableBean.hasRow(row);
		} catch (Exception ex) { 
			return false;
		}

	}
	/**
	 * Prefers rownum when it is TITLEROW or higher, e.g. "-3" or "7"; "-4" or an unset value falls
	 * back to the current event row.
	 */
	public int getRenderRow() {
		
		String row = getProperty("rownum");
		if (!WebClientRuntime.isNull(row)) {			
			int nRow = Integer.parseInt(row);
			if (nRow >= TITLEROW)
					{return nRow;}
	
		}
		
		return getWebClientSession().getCurrentEvent().getRow();
	}

	/**
	 * Reverses getRenderRow's priority: for example, event row -1 with rownum "2" returns 2, and
	 * if neither qualifies the negative event row is returned.
	 */
	public int getRow() {

		int eventRow = getWebClientSession().getCurrentEvent().getRow();
		if (eventRow >= 0) {
			return eventRow;
		}
		
		String row = getProperty("rownum");
		if (!WebClientRuntime.isNull(row)) {			
			int nRow = Integer.parseInt(row);
			if (nRow >= TITLEROW)
					{return nRow;}
	
		}
		
		
		return eventRow;
	}

	/**
	 * Walks the component tree depth first and binds each BoundComponentInstance except
	 * toggleimage types to tableBean; children of skipped nodes are still visited.
	 */
	void bindComponents(Iterator<? extends BaseInstance> components) {
		while (components.hasNext()) {
			BaseInstance ci = components.next();
			if (ci instanceof BoundComponentInstance && !ci.getType().equals("toggleimage")) {
				 tableBean.bindComponent((BoundComponentInstance)ci);
			} 
			Iterator<BaseInstance> children = ci.getChildren().iterator();
			bindComponents(children);
		}
	}

	public Table getTableControl() {
		return tableControl;
	}
	
	public boolean rowVisible() {
		return false;
	}

	public boolean isExpanded() {
		// Bit 1 of the table state flags marks the table as expanded.
		return tableBean.getTableStateFlags().isFlagSet(1L);
	}
	

    public int toggleselectrow() throws MXException
    {
	try {
	    // A numeric event value names the row; an empty or unparsable value falls back to getRow,
	    // and the chosen row is stored on the original event.
	    String eventRow = (String) getWebClientSession().getOriginalEvent().getValue();
	    int row = -1;
	    if (!WebClientRuntime.isNull(eventRow)) {
		try {
		    row = Integer.parseInt(eventRow);
		} catch (NumberFormatException NumEx) {
		    // not able to parse event row.
		    row = getRow();
		}
	    } else {
		// no event row passed.
		row = getRow();
	    }
	    getWebClientSession().getOriginalEvent().setRow(row);
	    tableControl.rowSelect.setChangedFlag();
	    tableControl.rowSelectAll.setChangedFlag();
	    tableControl.setRowSelectVis();	    
	    // If toggling changed the all-rows-selected flag 4096, table flag 65536 is set on the
	    // bean.
	    boolean allSelBefore = tableControl.getFlagValue(4096);
	    tableBean.toggleselectrow();
		boolean allSelAfter = tableControl.getFlagValue(4096);
	    if(allSelBefore!=allSelAfter)
	    	tableBean.setTableFlag(65536L, true);
	    // With async on and webclient.selectrow.async "1", the current row moves only when flag
	    // 32768 is set and the row is selected; otherwise setCurrent moves it unless 32768 is set
	    // and the row is unselected.
	    if (getWebClientSession().isAsyncEnabled()) {
	    	String async = WebClientRuntime.getWebClientSystemProperty("webclient.selectrow.async", "0");
		if (async.equals("1")) {
		    if (tableBean.getTableStateFlags().isFlagSet(32768L) && tableControl.tableBean.isTableRowSelected(this.getRow())) {
		    	tableControl.setCurrentRow(this.getRow());
		    }
		} else {
		    setCurrent();
		}
	    } else {
		setCurrent();
	    }
	} catch (RemoteException ex) {
	    // A RemoteException is printed and swallowed; the method still returns 1.
	    ex.printStackTrace();
	}
	return 1;
    }
    
    public void setCurrent() throws MXException {
	if (!tableBean.getTableStateFlags().isFlagSet(32768L) || tableControl.tableBean.isTableRowSelected(this.getRow())) {
		tableControl.setCurrentRow(this.getRow());
	}
    }
    
    void propagateProperties(ControlInstance from, ControlInstance to) {
    	tableBodyControl.propagateProperties(from, to);
    }
}
