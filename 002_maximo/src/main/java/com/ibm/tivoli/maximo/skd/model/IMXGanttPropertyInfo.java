package com.ibm.tivoli.maximo.skd.model;

/**
 * One property of the Gantt configuration: its title and its text direction ("ltr", "rtl", "auto" or null).
 */
public interface IMXGanttPropertyInfo {

	String getTitle();

	String getTextDirection();
}
