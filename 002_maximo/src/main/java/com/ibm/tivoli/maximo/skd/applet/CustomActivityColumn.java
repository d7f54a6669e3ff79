package com.ibm.tivoli.maximo.skd.applet;

import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.MXActivity;

import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.IlvScheduleChart;
import ilog.views.gantt.swing.IlvJTableColumn;

import java.util.Date;

/**
 * A column of the activity table: the activity property named by the column identifier, dates shown
 * in the user's locale and time zone.
 */
public class CustomActivityColumn extends IlvJTableColumn {

	private final IlvScheduleChart ganttConfiguration;

	public CustomActivityColumn(IlvScheduleChart ganttConfiguration, String property, String title) {
		super(property, title);
		this.ganttConfiguration = ganttConfiguration;
	}

	public IlvScheduleChart getGanttConfiguration() {
		return ganttConfiguration;
	}

	public Object getValue(IlvHierarchyNode node) {
		if (!(node instanceof MXActivity))
			return null;
		Object value = ((MXActivity)node).getProperty((String)getColumn().getIdentifier());
		if (value instanceof Date) {
			SKDUtility skdu = SKDUtility.getSKDUtility();
			value = skdu.getSKDFormat().dateTimeToDisplayString((Date)value, skdu.getUserLocale(), skdu.getUserTimeZone());
		}
		return value;
	}
}
