/*
 * Builds the HTML tooltip for a row of the resource table by pairing each column's header text
 * with the resource's value for that column. With a mirrored GUI the whole text sits in one
 * right-aligned paragraph and a break goes before every pair after the first; bidi decides whether
 * the header or the value comes first. Otherwise pairs read "header: value" with a break after
 * each column but the last. Rows that are not MXResource nodes leave only the wrapper tags.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.swing.IlvJTable;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;

public class SKDResourceTableToolTipPolicy implements IlvJTable.ToolTipPolicy{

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
	// Opens one right-aligned paragraph that is closed after all pairs are added.
	if(skdu.isGUIMirrored())
		tiptext = tiptext +("<p align='right'>"); //NOT LOCALIZABLE
	String pairs = ("");
	int noOfColumnsToCheck = table.getColumnCount();
	if( noOfColumnsToCheck>0){
		for(int i=0; i<noOfColumnsToCheck; i++){

			TableColumn tc = table.getColumn(i);
			String resourcepropname = (String) tc.getIdentifier();						

			if(row instanceof MXResource){

				// Only the Name identifier is remapped; other identifiers are used as property
				// keys as they are.
				if(resourcepropname.equalsIgnoreCase("Name"))  //NOT LOCALIZABLE
					resourcepropname = "name";

				MXResource resource =  (MXResource) row;
				String columnName = tc.getHeaderValue().toString();
				Object prop = resource.getProperty(resourcepropname);

				if(prop==null)
					prop =("");

				if(skdu.isGUIMirrored()){
					if(skdu.isBIDIEnabled()){

						// Putting the break before every pair after the first avoids a trailing
						// break; columns Name and Type give "Name :A<br>Type :B".
						if(pairs.equals(""))
							pairs = pairs+ ( columnName + " :" +prop);
						else{
							pairs = pairs+ ("<br>"+columnName + " :" +prop); //NOT LOCALIZABLE
						}
					}else{
						if(pairs.equals(""))
							pairs = pairs+( prop+ " :" + columnName);
						else{
							pairs = pairs+("<br>"+prop+ " :" + columnName); //NOT LOCALIZABLE
						}

					}
				}else{
					 pairs =  pairs+(columnName+": "+prop);

					// Here the break follows each pair, skipped only after the last column.
					if (i!=(noOfColumnsToCheck-1))
						pairs = pairs + ( "<br>"); //NOT LOCALIZABLE 

				}				
			}////end if
		}

	}///end if
    	tiptext =  tiptext + (pairs);
    	if(skdu.isGUIMirrored())
    		tiptext =  tiptext + ("</p>");  //NOT LOCALIZABLE   		
    	tiptext = tiptext + "</HTML>"; //NOT LOCALIZABLE 
	 return tiptext;
	}
}
