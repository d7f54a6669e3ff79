/*
 * A resource-table column that looks up each row's value by the column identifier, and keeps the
 * chart configuration for callers to fetch.
 */
package com.ibm.tivoli.maximo.skd.applet;

import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.IlvScheduleChart;
import ilog.views.gantt.swing.IlvJTableColumn;

/**
 * A column of the resource table: the resource property named by the column identifier.
 */
public class CustomResourceColumn extends IlvJTableColumn {

	private final IlvScheduleChart ganttConfiguration;

	public CustomResourceColumn(IlvScheduleChart ganttConfiguration, String property, String title) {
		super(property, title);
		this.ganttConfiguration = ganttConfiguration;
	}

	public IlvScheduleChart getGanttConfiguration() {
		return ganttConfiguration;
	}

	public Object getValue(IlvHierarchyNode node) {
		// Any row that is not an MXResource gets null.
		if (!(node instanceof MXResource))
			return null;
		// The column identifier must be a String; a property the resource never set yields null.
		return ((MXResource)node).getProperty((String)getColumn().getIdentifier());
	}
}
