package psdi.webclient.system.controller;

/**
 * A component of a control.
 */
public class ComponentInstance extends BaseInstance {
	public ControlInstance getControl() {
		return (ControlInstance) getParentInstance();
	}

	public void initialize() {
	}

	/**
	 * The component changed: its control renders again.
	 */
	public void setChangedFlag() {
		getControl().setNeedsRender(true);
	}
}
