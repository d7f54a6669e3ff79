package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvHierarchyNode;

import java.util.HashMap;
import java.util.Map;

/**
 * A resource row of the scheduler's Gantt model (a labor, crew, ...) with its properties; "name" answers
 * its name.
 */
public class MXResource implements IlvHierarchyNode {

	private final String id;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public MXResource(String id, String name) {
		this.id = id;
		properties.put("name", name);
	}

	public String getID() {
		return id;
	}

	public Object getProperty(String property) {
		return properties.get(property);
	}

	public void setProperty(String property, Object value) {
		properties.put(property, value);
	}
}
