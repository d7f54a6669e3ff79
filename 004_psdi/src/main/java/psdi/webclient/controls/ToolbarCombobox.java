/*
 * Toolbar combobox control whose preRender reports whether its attached text's value, with null
 * read as empty, changed since the last call; setToolBarComboText must run before preRender.
 */
package psdi.webclient.controls;

import psdi.webclient.components.ToolbarComboboxText;
import psdi.webclient.system.controller.DatasrcInstance;

public class ToolbarCombobox extends DatasrcInstance {
	ToolbarComboboxText toolbarComboboxText = null;
	String textValue = "";
	public boolean preRender() {
		String currentText = toolbarComboboxText.getString();
		if (currentText == null) {
			currentText = "";
		}
		boolean changed = !(currentText.equals(textValue));
		textValue = currentText;
		return changed;
	}

	public void setToolBarComboText(ToolbarComboboxText toolbarComboboxText) {
		this.toolbarComboboxText = toolbarComboboxText;
	}

	public boolean isMainrecActionMenu() {
		return true;
	}
}
