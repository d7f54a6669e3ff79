package psdi.webclient.system.controller;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.util.MXException;

/**
 * A page (the main page or a dialog) of an app: the controls and components on it by id, made by
 * type.
 */
public class PageInstance extends DatasrcInstance {
	private static final Map<String, String> CONTROL_CLASSES = Map.of(
			"datasrc", "psdi.webclient.system.controller.DatasrcInstance",
			"section", "psdi.webclient.controls.Section",
			"table", "psdi.webclient.controls.Table",
			"tablebody", "psdi.webclient.controls.TableBody",
			"tablecol", "psdi.webclient.controls.TableCol",
			"tablecell", "psdi.webclient.controls.TableCell",
			"tablerow", "psdi.webclient.controls.TableDataRow",
			"tableemptyrow", "psdi.webclient.controls.TableEmptyRow",
			"toolbarcombobox", "psdi.webclient.controls.ToolbarCombobox");
	private static final Map<String, String> COMPONENT_CLASSES = Map.of(
			"toolbarcombotext", "psdi.webclient.components.ToolbarComboboxText");

	private final AppInstance appInstance;
	private final Map<String, ControlInstance> controls = new HashMap<String, ControlInstance>();
	private final Map<String, ComponentInstance> components = new HashMap<String, ComponentInstance>();
	private ControlInstance focusControl;

	public PageInstance(AppInstance appInstance, String id) {
		this.appInstance = appInstance;
		setup(id, "page", this);
		controls.put(id, this);
	}

	public AppInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * A new control of the type's class (ControlInstance for other types), put into the parent when
	 * one is given and it accepts the control.
	 */
	public ControlInstance createRuntimeControlInstance(String id, String type, ControlInstance parent) {
		ControlInstance control = (ControlInstance) create(CONTROL_CLASSES.get(type), ControlInstance.class);
		control.setup(id, type, this);
		controls.put(id, control);
		if (parent != null)
			parent.insertChild(control);
		return control;
	}

	/**
	 * A new component of the type's class (BoundComponentInstance for other types) on the control.
	 */
	public ComponentInstance createComponentInstance(String id, String type, ControlInstance control) {
		ComponentInstance component = (ComponentInstance) create(COMPONENT_CLASSES.get(type), BoundComponentInstance.class);
		component.setup(id, type, this);
		components.put(id, component);
		control.addComponent(component);
		return component;
	}

	private static Object create(String className, Class<?> otherwise) {
		try {
			return (className == null ? otherwise : Class.forName(className)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className, e);
		}
	}

	public ControlInstance getControlInstance(String id) {
		return controls.get(id);
	}

	public ComponentInstance getComponentInstance(String id) {
		return components.get(id);
	}

	/**
	 * Shows the tab of that id on the page.
	 */
	public void gotoTab(String tabId) {
		setProperty("currenttab", tabId);
	}

	public void setFocusControl(ControlInstance focusControl) {
		this.focusControl = focusControl;
	}

	/**
	 * A dialog's OK: its bean executes, then the dialog closes, unless the bean closed it already.
	 */
	public int dialogok() throws MXException, RemoteException {
		getDataBean().execute();
		return dialogclose();
	}

	public int dialogcancel() {
		return dialogclose();
	}

	public int dialogclose() {
		getWebClientSession().closePage(this);
		return 1;
	}
}
