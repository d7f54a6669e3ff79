package psdi.webclient.components;

import psdi.webclient.controls.ToolbarCombobox;
import psdi.webclient.system.controller.BoundComponentInstance;

/**
 * The text of a toolbar combobox: its bound value.
 */
public class ToolbarComboboxText extends BoundComponentInstance {
	/**
	 * Hands itself to its combobox, which compares the text before each render.
	 */
	public void initialize() {
		((ToolbarCombobox) getControl()).setToolBarComboText(this);
	}
}
