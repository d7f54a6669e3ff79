/*
 * Holds a collapsible section control. Its open state starts from the collapsed property in
 * initialize, flips in toggleexpand and is forced open by childHasErrorFocus, and expandedChanged
 * records each change until a caller clears it through setExpandedChanged. canInsert accepts
 * sectionrow children and first moves leading non-row children into a new runtime subsection.
 * render forces a render when the display property changed.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class Section extends DatasrcInstance {

	/**
	 * Starts true; initialize overwrites it, so a section is open unless its collapsed property is
	 * "true", ignoring case.
	 */
	boolean expanded = true;
	/**
	 * Set by toggleexpand and childHasErrorFocus; only setExpandedChanged clears it.
	 */
	boolean expandedChanged = false;
	String outerId = "";
	
	public Section() {
	}

	@Override
	public boolean canInsert(ControlInstance newChild) {
		boolean ret = false;
		
		// Sectionrow children are always accepted; other types defer to the superclass.
		if ("sectionrow".equalsIgnoreCase(newChild.getType())) {
			List<BaseInstance> childList = getChildren();
			ControlInstance child = childList.size() > 0 ? (ControlInstance)childList.get(0) : null;
			
			// When the first child is not a sectionrow, children are moved from the front of the
			// list into subSection until newChild reaches the front, so the loop depends on
			// childList reflecting each removeChild.
			if (childList.size() > 0 && !"sectionrow".equalsIgnoreCase(child.getType())) {
				ControlInstance tbRow = (ControlInstance) newChild.getChildren().get(0);
				// The id joins this section's id, the row's first child's id and "subSection",
				// e.g. "s1" and "r1" give "s1r1subSection".
				ControlInstance subSection = getWebClientSession().getCurrentPage().createRuntimeControlInstance(this.getId() + tbRow.getId() + "subSection", "section", tbRow);
				
				child = (ControlInstance) childList.get(0);
				while (childList.size() > 0 && !child.getId().equals(newChild.getId())) {
					if (! child.getId().equals(newChild.getId())) {
						removeChild(child);
						subSection.addChild(child);
						child.setParent(subSection);
					}
					child = (ControlInstance) childList.get(0);
				}
			}
			
			ret = true;
		} else {
			ret = super.canInsert(newChild);
		}

		return ret;
	}
	
	public void initialize() {	
		String collapsed = getProperty("collapsed");
		if(WebClientRuntime.isNull(collapsed)) {
			collapsed = "false";
			
		}
		// For example, collapsed "TRUE" gives expanded false, while an unset or "no" value gives
		// true.
		expanded = (!collapsed.equalsIgnoreCase("true"));
		
		Iterator<BaseInstance> childControls = getChildren().iterator();
		while(childControls.hasNext()) {
			ControlInstance child = (ControlInstance)childControls.next();
			// Only the first sectionheader child supplies labelParams.
			if (child.getType().equalsIgnoreCase("sectionheader")) {
				this.labelParams = child.parseParamvalues();
				break;
			}
		}
	}
	
	public void toggleexpand() {
		expanded  = !expanded;
		// Focus moves only on opening, not on collapsing.
		if (expanded) {
			setFocus();
		}
		expandedChanged = true;
	}
	
	/**
	 * Returns the state as the string "true" or "false".
	 */
	public String isExpanded() {
		return java.lang.Boolean.toString(expanded);
	}
	
	public boolean hasExpandedChanged() {
		return expandedChanged;
	}
	
	public void setExpandedChanged(boolean b) {
		expandedChanged = b;
	}

	@Override
	public ControlInstance setDesignerSelected(boolean selected) {
		setNeedsRender(true);
		return super.setDesignerSelected(selected);
	}
	
	// Overriding render function of basecontrolinstance.
	// A change of the display property forces the control to be rendered;
	// pre-render is skipped and the render flag is reset afterwards.
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException,
	InvocationTargetException {
		boolean flipRender = false;

		preRenderChecks();

		setSkipPreRender(true);

		if (hasPropertyChanged("display")) {
			flipRender = true;
			this.setNeedsRender(true);
		}
		int ret = super.render();
		if (flipRender) {
			flipRender = false;
			this.setNeedsRender(false);
		}
		return ret;
	}
	public void setOutertId(String id){
		outerId = id;
	}
	public String getOuterId(){
		return outerId;
	}

	public void childHasErrorFocus() {
		// Opens a collapsed section so the child with the error can be seen, then passes the same
		// notice up to an enclosing control.
		if (!expanded) {
			expanded = true;
			expandedChanged = true;						
		}
		BaseInstance parent = getParentInstance();
		if (parent instanceof ControlInstance) {
			((ControlInstance)parent).childHasErrorFocus();		
		}		
	}
}
