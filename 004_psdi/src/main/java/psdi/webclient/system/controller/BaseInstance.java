/*
 * Holds the state every page piece shares: id, type, owning page, parent, a string property map,
 * the set of property names changed since the last clear, and the child list. setProperty notes a
 * name as changed, and clearChangedProperties, called at the end of ControlInstance.render,
 * empties that set. addChild links both ways, but removeChild only drops the child from the list
 * and keeps its parent pointer.
 */
package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.webclient.system.session.WebClientSession;

/**
 * A piece of a page: its id, type, properties (those changed since the last render noted), child
 * instances and parent.
 */
public class BaseInstance {
	private String id = "";
	private String type = "";
	private PageInstance page;
	private BaseInstance parent;
	private final Map<String, String> properties = new HashMap<String, String>();
	private final Set<String> changedProperties = new HashSet<String>();
	private final List<BaseInstance> children = new ArrayList<BaseInstance>();

	/**
	 * PageInstance calls this right after creating an instance by reflection, before the instance
	 * goes into its maps.
	 */
	void setup(String id, String type, PageInstance page) {
		this.id = id;
		this.type = type;
		this.page = page;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public PageInstance getPage() {
		return page;
	}

	public WebClientSession getWebClientSession() {
		return page.getAppInstance().getWebClientSession();
	}

	/**
	 * The property's value, "" when it has none.
	 */
	public String getProperty(String name) {
		String value = properties.get(name);
		return value == null ? "" : value;
	}

	public void setProperty(String name, String value) {
		// put returns the old value, or null on the first set, so a new name or a different value
		// is noted as changed and the same value again is not. A null value fails here because
		// equals is called on it.
		if (!value.equals(properties.put(name, value)))
			changedProperties.add(name);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public boolean hasPropertyChanged(String name) {
		return changedProperties.contains(name);
	}

	protected void clearChangedProperties() {
		changedProperties.clear();
	}

	public List<BaseInstance> getChildren() {
		return children;
	}

	public void addChild(BaseInstance child) {
		children.add(child);
		child.setParent(this);
	}

	public void removeChild(BaseInstance child) {
		children.remove(child);
	}

	public BaseInstance getParentInstance() {
		return parent;
	}

	public void setParent(BaseInstance parent) {
		this.parent = parent;
	}
}
