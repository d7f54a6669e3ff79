/*
 * Builds the HTML tooltip for a row of the activity table by walking every table column and
 * pairing each column's header text with the activity's value for that column. Column identifiers
 * Start, End and Name are mapped to activity property keys. Start and end dates are turned into
 * display strings in the user's locale and time zone, with bidi text direction applied when
 * enabled. The mirrored-GUI and bidi settings decide the layout of each pair. Rows that are not
 * MXActivity nodes yield only the empty HTML wrapper.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivity;

import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.swing.IlvJTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.table.TableColumn;

public class SKDActivityTableToolTipPolicy implements IlvJTable.ToolTipPolicy{

	/**
	 * Returns null, so this policy supplies no tooltip position of its own.
	 */
	public Point getToolTipLocation(IlvJTable table, MouseEvent event,
			int row, int column) {
		
		return null;
	}

	 public String getToolTipText(IlvJTable table, MouseEvent e, IlvHierarchyNode row, String value, int rowIndex, int columnIndex) {

	SKDUtility skdu =  SKDUtility.getSKDUtility();	
	
	String tiptext = ("<HTML>" );   //NOT LOCALIZABLE
	
	
	String pairs = ("");
	int noOfColumnsToCheck = table.getColumnCount();
	if( noOfColumnsToCheck>0){
		for(int i=0; i<noOfColumnsToCheck; i++){
	
			TableColumn tc = table.getColumn(i);
			// The identifier is cast to String, so every column of this table must use a string
			// identifier.
			String activitypropname = (String) tc.getIdentifier();
			
			// The HIGHLIGHTED column is skipped so it never shows up in the tooltip.
			if(activitypropname.equalsIgnoreCase("HIGHLIGHTED")) //NOT LOCALIZABLE
				continue;
						
			if(row instanceof MXActivity){
				
				// Maps the column identifiers Start, End and Name, in any case, to the property
				// keys read from the activity; other identifiers are used as keys unchanged.
				if(activitypropname.equalsIgnoreCase("Start")) //NOT LOCALIZABLE
					activitypropname = "startTime";  //NOT LOCALIZABLE
				if(activitypropname.equalsIgnoreCase("End"))  //NOT LOCALIZABLE
					activitypropname = "endTime";  //NOT LOCALIZABLE
				if(activitypropname.equalsIgnoreCase("Name"))  //NOT LOCALIZABLE
					activitypropname = "name";
				
				MXActivity activity =  (MXActivity) row;
				String columnName = tc.getHeaderValue().toString();
				Object prop = activity.getProperty(activitypropname);
				
				
				// Date columns are cast to Date and replaced by a formatted string, so later steps
				// see text rather than a Date.
				if(activitypropname.equalsIgnoreCase("startTime") || activitypropname.equalsIgnoreCase("endTime") ){ //NOT LOCALIZABLE
					
					Object objectName = activity.getProperty("_OBJECTNAME"); //NOT LOCALIZABLE
					Object grpName = activity.getProperty("_DATAGROUPNAME"); //NOT LOCALIZABLE
					
					// In both branches the date is formatted with the user's locale and time zone.
					if(SKDUtility.getSKDUtility().areServerAndUserTZDifferent() && ( (objectName!= null && objectName.equals("PM")) || (grpName != null && grpName.equals("PM"))) ) //NOT LOCALIZABLE
							prop =  skdu.getSKDFormat().dateTimeToDisplayString( (Date)prop, skdu.getUserLocale(),skdu.getUserTimeZone());
					else//For other objects which have start time and end time, use user timezone
							prop =  skdu.getSKDFormat().dateTimeToDisplayString( (Date)prop, skdu.getUserLocale(),skdu.getUserTimeZone());		
										
					
					if(skdu.isBIDIEnabled()) {
						// Looks up the configured text direction for this property and wraps the
						// formatted date string with it.
						IMXGanttPropertyInfo propinfo = SKDUtility.getSKDUtility().getGanttConfigInfo().getActivityPropertyInfo(activitypropname);
						prop =  SKDUtility.getSKDUtility().enforceBidiDirection((String)prop, propinfo.getTextDirection());						
					}
					
				}

				// A missing property shows as empty text rather than the word null.
				if(prop==null)
					prop =("");

				// With a mirrored GUI each pair gets its own right-aligned paragraph, so no break
				// is needed; with bidi the header comes before the value, without bidi the value
				// comes first.
				if(skdu.isGUIMirrored()){
					if(skdu.isBIDIEnabled()){
						pairs = pairs+("<p style='text-align:right'>");
						pairs = pairs+( columnName + " :" +prop+"</p>");
						
					}else{
						 pairs = pairs+("<p style='text-align:right'>");
						 pairs = pairs+( prop+ " :" + columnName+"</p>");	
						
					}
				}else{
					 pairs =  pairs+(columnName+": "+prop);
					
					// Adds a break after every pair except the last column's, so two columns give
					// "Name: A<br>Start: B".
					if (i!=(noOfColumnsToCheck-1))
						pairs = pairs + ( "<br>"); //NOT LOCALIZABLE 
				}
				
			}
		}
		
	}
	
    	tiptext =  tiptext + (pairs);
	
    	tiptext = tiptext + "</HTML>"; //NOT LOCALIZABLE 
        return tiptext;
	 }

}
