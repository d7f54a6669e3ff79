package com.ibm.tivoli.maximo.skd.model;

/**
 * The Gantt configuration sent by the server: what it says of each activity property.
 */
public interface IGanttConfigInfo {

	IMXGanttPropertyInfo getActivityPropertyInfo(String property);
}
