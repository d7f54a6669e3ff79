/*
 * Renders the cells of the gantt resource and activity tables. For IlvJTable cells it fetches the
 * column object and resolves the row through that column's gantt configuration to a hierarchy
 * node. Root and dummy rows are blanked, the value gets the configured bidi text direction, and
 * the font is forced to plain. Unselected activity rows are coloured for a pending PM reforecast
 * when one applies and otherwise get the table colours. Every other cell ends with the normal
 * selection-aware table colours, and tables that are not IlvJTable get plain default rendering.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import com.ibm.tivoli.maximo.skd.applet.CustomActivityColumn;
import com.ibm.tivoli.maximo.skd.applet.CustomResourceColumn;
import com.ibm.tivoli.maximo.skd.applet.util.SKDPMUtility;
import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.gantt.swing.IlvJTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.UUID;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * SKDDefaultTableCellRenderer renders the cells of the resource and activity
 *  columns of the gantt tables.
 *
 */
public class SKDDefaultTableCellRenderer extends DefaultTableCellRenderer  {

	
	private static final long serialVersionUID = UUID.randomUUID().hashCode();


	/**
     * Dummy constructor
     *
     */
	 public SKDDefaultTableCellRenderer() {
	    super();
	}

    /**
     * Gives the selection colours for selected cells and the table's normal colours otherwise;
     * used whenever no status colour applies.
     */
    protected Color getTableBackground(JTable table, boolean isSelected) {
	    return (isSelected ? table.getSelectionBackground() : table.getBackground());
	}

    protected Color getTableForeground(JTable table, boolean isSelected) {
	    return (isSelected ? table.getSelectionForeground() : table.getForeground());	 
	}
    
    /**
    * getTableCellRendererComponent will ensure each cell gets correct background and foreground colour. 
    * @return java.awt.Component
    */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
    
   // Only IlvJTable offers getTableColumn, so other tables skip all custom handling.
   if(!(table instanceof IlvJTable))    
   	  return  super.getTableCellRendererComponent(table, value,isSelected, hasFocus, row, column);
    
    // The column object's type picks the branch; a column of neither custom type only gets the
    // table colours at the end.
    Object tableColumn = ((IlvJTable)table).getTableColumn(column);
  
    SKDUtility skdu = SKDUtility.getSKDUtility();
    
    if(tableColumn instanceof CustomResourceColumn){
    	Object node = ((CustomResourceColumn)tableColumn).getGanttConfiguration().getRow(row);
    	String propertyName = ((CustomResourceColumn)tableColumn).getColumn().getIdentifier().toString();
    	// Property info comes from the activity property lookup even for resource columns; when it
    	// is null the value keeps its text unchanged.
    	IMXGanttPropertyInfo propInfo = skdu.getGanttConfigInfo().getActivityPropertyInfo(propertyName);
    	if(node instanceof MXResource){
    		MXResource resource = (MXResource) node;
    		Boolean dummy = (Boolean)resource.getProperty("_DUMMY");//NOT LOCALIZABLE
    		String id  = resource.getID();
    		// Because && binds tighter than ||, either an id of ROOT in any case or a _DUMMY flag
    		// of true blanks the cell; for example id "root" with no dummy flag gives "".
    		if( (id!=null) &&(id.equalsIgnoreCase("ROOT")) || (dummy!=null) && dummy.booleanValue()){ //NOT LOCALIZABLE
    			value="";
    		}
    		if(value != null){
    			
    			if(propInfo!=null){
    				value = skdu.enforceBidiDirection(value.toString(), propInfo.getTextDirection());
    			}
    		}   
    		setValue(value);
    		// Rebuilds the current font as plain with the same name and size, so a styled font
    		// left on this reused renderer does not carry into these cells.
    		Font newFont = new Font(this.getFont().getName(), Font.PLAIN, this.getFont().getSize());
    		this.setFont(newFont);
    	
    	}
    }
    
    if(tableColumn instanceof CustomActivityColumn){
   		 
		String propertyName = ((CustomActivityColumn)tableColumn).getColumn().getIdentifier().toString();
    	IMXGanttPropertyInfo propInfo = skdu.getGanttConfigInfo().getActivityPropertyInfo(propertyName);
    	// If the node is not an MXActivity, the cell still gets bidi direction and the plain font
    	// but is never blanked.
    	Object node = ((CustomActivityColumn)tableColumn).getGanttConfiguration().getRow(row);
    	if(node instanceof MXActivity){
    		MXActivity activity = (MXActivity) node;
    		Boolean dummy = (Boolean)activity.getProperty("_DUMMY");//NOT LOCALIZABLE
    		String id  = activity.getID();
    		if( (id!=null) &&(id.equalsIgnoreCase("ROOT")) || (dummy!=null) && dummy.booleanValue()){ //NOT LOCALIZABLE
    			value="";
    		}
    	}
    	// Bidi is applied after blanking, so a blanked cell passes an empty string through
    	// enforceBidiDirection.
    	if( propInfo != null && value != null ) {
    		value = skdu.enforceBidiDirection(value.toString(), propInfo.getTextDirection());	 	
    	}
    		
    	setValue(value);
   		Font newFont = new Font(this.getFont().getName(), Font.PLAIN, this.getFont().getSize());
   		this.setFont(newFont);
   	
    	 	
		// Only unselected activity rows return here; selected cells and non-activity nodes fall
		// through to the table colours below.
		if (!isSelected && node instanceof MXActivity) { 
			if(setColorsForPendingReforecast(node))
				return this;
			else{
				setBackground(getTableBackground(table, isSelected));
				setForeground(getTableForeground(table, isSelected));
				return this;
			}
		}    
    
    } // End of 	if(tableColumn instanceof CustomActivityColumn)
    
	// Reached by resource columns, non-custom columns and selected or non-activity cells of
	// activity columns.
	setBackground(getTableBackground(table, isSelected));
	setForeground(getTableForeground(table, isSelected));

  return this;
}

    /**
     * setColorsForPendingReforecast will set the background and foreground colours for the given activity 
     * @param node
     * @return true if the pending reforecast colours were set
     */
    public boolean setColorsForPendingReforecast(Object node){
    // Colours are set only for a non-root activity whose _OBJECTNAME is PM, whose REFORECAST
    // property is Boolean true, and which SKDPMUtility reports as pending reforecast.
    if(node instanceof MXActivity){
     	SKDUtility skdu = SKDUtility.getSKDUtility();
    	MXActivity activity = (MXActivity)node;
     	String id = activity.getID();
    	Object objectName = activity.getProperty("_OBJECTNAME"); //NOT LOCALIZABLE
    	if(id!=null  && !id.equalsIgnoreCase("ROOT")  && objectName!=null && objectName.equals("PM") ){ //NOT LOCALIZABLE
          Object flag = activity.getProperty("REFORECAST");
          if(flag != null){
          	boolean reforecastOn = ((Boolean)flag).equals(Boolean.TRUE);
          	if(reforecastOn && SKDPMUtility.getSKDPMUtility().isPMPendingReforecast(activity)){                             
          		// The first returned colour is used as background and the second as foreground.
          		Color[] colors = skdu.getStatusColors("reforecastpending", "pm");//NOT LOCALIZABLE
          		setBackground(colors[0]);
          		setForeground(colors[1]);
          		return true;
          	}
          }
    	}
     }
    // On false no colour has been changed, and the caller applies the table colours.
    return false;
    }
  }
