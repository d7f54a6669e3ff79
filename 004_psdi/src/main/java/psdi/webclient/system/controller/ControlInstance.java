package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * A control of a page: its components, the data bean it shows, and its render state.
 */
public class ControlInstance extends BaseInstance {
	protected boolean amIinitialize = false;
	protected String[] labelParams;
	private final List<ComponentInstance> components = new ArrayList<ComponentInstance>();
	private ControlInstance propertyUncle;
	private boolean needsRender = true;
	private boolean skipPreRender = false;
	private boolean designerSelected = false;

	/**
	 * A property this control lacks is taken from its property uncle, if it has one.
	 */
	public String getProperty(String name) {
		String value = super.getProperty(name);
		return value.length() == 0 && propertyUncle != null ? propertyUncle.getProperty(name) : value;
	}

	public void setPropertyUncle(ControlInstance uncle) {
		propertyUncle = uncle;
	}

	public List<ComponentInstance> getComponents() {
		return components;
	}

	public void addComponent(ComponentInstance component) {
		components.add(component);
		component.setParent(this);
	}

	/**
	 * The parent control's bean; at the top of a dialog the app bean, at the top of the main page
	 * none.
	 */
	public DataBean getDataBean() {
		BaseInstance parent = getParentInstance();
		if (parent instanceof ControlInstance)
			return ((ControlInstance) parent).getDataBean();
		AppInstance app = getPage().getAppInstance();
		return getPage() == app.getMainPage() ? null : app.getAppBean();
	}

	public boolean isMainrecActionMenu() {
		return false;
	}

	public boolean canInsert(ControlInstance newChild) {
		return true;
	}

	/**
	 * Adds the child, and takes it out again when this control does not accept it. canInsert sees
	 * the child already among the children.
	 */
	public void insertChild(ControlInstance child) {
		addChild(child);
		if (!canInsert(child))
			removeChild(child);
	}

	public void initialize() {
	}

	/**
	 * Calls the method named by the event on this control and its components, then on each child
	 * control.
	 */
	public void broadcastEvent(WebClientEvent event) {
		try {
			WebClientSession.invokeEventMethod(this, event.getType());
			for (ComponentInstance component : new ArrayList<ComponentInstance>(components))
				WebClientSession.invokeEventMethod(component, event.getType());
		} catch (MXException | RemoteException e) {
			throw new IllegalStateException(e);
		}
		for (BaseInstance child : new ArrayList<BaseInstance>(getChildren())) {
			if (child instanceof ControlInstance)
				((ControlInstance) child).broadcastEvent(event);
		}
	}

	public String[] parseParamvalues() {
		String params = getProperty("paramvalues");
		return params.length() == 0 ? new String[0] : params.split(",");
	}

	public void setFocus() {
		getPage().setFocusControl(this);
	}

	public void childHasErrorFocus() {
		BaseInstance parent = getParentInstance();
		if (parent instanceof ControlInstance)
			((ControlInstance) parent).childHasErrorFocus();
	}

	/**
	 * The "rownum" of the table row this control is on (or of itself), "" off a table.
	 */
	public String getTableRowNum() {
		for (BaseInstance bi = this; bi != null; bi = bi.getParentInstance()) {
			if (bi.getProperty("rownum").length() > 0)
				return bi.getProperty("rownum");
		}
		return "";
	}

	// Filter rows are row -2 and title rows -3.
	public boolean isOnTableFilterRow() {
		return getTableRowNum().equals("-2");
	}

	public boolean isOnTableTitleRow() {
		return getTableRowNum().equals("-3");
	}

	public ControlInstance setDesignerSelected(boolean selected) {
		designerSelected = selected;
		return this;
	}

	public void setNeedsRender(boolean needsRender) {
		this.needsRender = needsRender;
	}

	public void setSkipPreRender(boolean skipPreRender) {
		this.skipPreRender = skipPreRender;
	}

	/**
	 * Whether this control must render again although nothing flagged it; none by default.
	 */
	public boolean preRender() {
		return false;
	}

	public void preRenderChecks() {
		if (preRender())
			needsRender = true;
	}

	/**
	 * Renders the control when it needs it (a new control always does): 1 when rendered, else 0.
	 * The render flag and the changed properties are then cleared.
	 */
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (!skipPreRender)
			preRenderChecks();
		int rendered = needsRender ? 1 : 0;
		needsRender = false;
		clearChangedProperties();
		return rendered;
	}
}
