/*
 * Turns two definitions of a mobile application into transactions appended to applicationTag,
 * using the inherited updateScriptDocument to create them, so both must be set before
 * compareApplicationDefinitions is called. The comparison walks both trees from the root at the
 * same time. Each matched pair yields at most one modify transaction, then remove transactions for
 * children that vanished, then, child by child, an add for each new child or a nested comparison
 * of a matched one. The output order is therefore depth-first, and at each level removes come
 * before adds.
 */
package psdi.webclient.upgrade;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Compares two definitions of a mobile application and writes the transactions that turn
 * the original into the modified one. Mobile definitions are keyed by name: an element is
 * matched among its siblings by tag and name, and transactions name the control by its name.
 */
public class MXMobileDiff extends MXUpgradeUtility
{
	/**
	 * Every transaction is appended here; without it compareApplicationDefinitions fails on its
	 * first line.
	 */
	public void setApplicationTagElement(Element applicationTag) 
	{
		this.applicationTag = applicationTag;
	}
	
	public void compareApplicationDefinitions(Element original, Element modified) 
	{
		// The script's id comes from the modified root's name attribute, not the original's.
		applicationTag.setAttribute("id", modified.getAttribute("name"));
		// A new application has a web template as baseline, so everything in it is new.
		if (!original.getNodeName().equals(modified.getNodeName())) {
			// With a new empty element of the modified root's tag, which has no attributes or
			// children, every attribute becomes a setproperty and every child an add.
			original = modified.getOwnerDocument().createElement(modified.getNodeName());
		}
		compareElements(original, modified);
	}
	
	private void compareElements(Element original, Element modified) 
	{
		Element modify = updateScriptDocument.createElement("modify");
		modify.setAttribute("control", modified.getAttribute("name"));
		// First pass: an attribute missing from modified gets a clearproperty, and one whose value
		// differs gets a setproperty carrying the modified value; values compare exactly, case
		// included.
		NamedNodeMap originalAttrs = original.getAttributes();
		for (int i=0; i < originalAttrs.getLength(); i++) {
			Attr attr = (Attr)originalAttrs.item(i);
			if (!modified.hasAttribute(attr.getName())) {
				clearAttribute(modify, attr);
			} else if (!attr.getValue().equals(modified.getAttribute(attr.getName()))) {
				setAttribute(modify, modified.getAttributeNode(attr.getName()));
			}
		}
		// Second pass: only attributes the original lacks are set here, so an attribute already
		// handled in the first pass is not written twice.
		NamedNodeMap modifiedAttrs = modified.getAttributes();
		for (int i=0; i < modifiedAttrs.getLength(); i++) {
			if (!original.hasAttribute(modifiedAttrs.item(i).getNodeName())) {
				setAttribute(modify, (Attr)modifiedAttrs.item(i));
			}
		}
		// A matched element whose attributes all agree produces no modify transaction.
		if (modify.hasChildNodes()) {
			applicationTag.appendChild(modify);
		}
		
		ArrayList<Element> originalChildren = childElements(original);
		ArrayList<Element> modifiedChildren = childElements(modified);
		// The container written on a remove is the modified parent's name.
		for (Element child : originalChildren) {
			if (findMatch(modifiedChildren, child) == null) {
				Element remove = updateScriptDocument.createElement("remove");
				remove.setAttribute("control", child.getAttribute("name"));
				remove.setAttribute("container", modified.getAttribute("name"));
				applicationTag.appendChild(remove);
			}
		}
		// Example: original children [field a, field b], modified [field b, field c] give remove
		// a, then the comparison of b with b, then add c.
		for (Element child : modifiedChildren) {
			Element match = findMatch(originalChildren, child);
			if (match == null) {
				addElement(modified.getAttribute("name"), child);
			} else {
				compareElements(match, child);
			}
		}
	}
	
	private void addElement(String container, Element element) 
	{
		Element add = updateScriptDocument.createElement("add");
		// The add's control attribute is the tag name, and every attribute, name included, follows
		// as a setproperty. Children are then added with this element's name as container, so a
		// parent always precedes its descendants.
		add.setAttribute("control", element.getNodeName());
		add.setAttribute("container", container);
		NamedNodeMap attrs = element.getAttributes();
		for (int i=0; i < attrs.getLength(); i++) {
			setAttribute(add, (Attr)attrs.item(i));
		}
		applicationTag.appendChild(add);
		for (Element child : childElements(element)) {
			addElement(element.getAttribute("name"), child);
		}
	}
	
	/**
	 * Only element children are kept; text and comment nodes are skipped.
	 */
	private ArrayList<Element> childElements(Element element) 
	{
		ArrayList<Element> result = new ArrayList<Element>();
		NodeList children = element.getChildNodes();
		for (int i=0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				result.add((Element)children.item(i));
			}
		}
		return result;
	}
	
	/**
	 * Returns the first candidate with the same tag and name, so duplicate siblings all match the
	 * same original. Elements that lack a name attribute compare by tag alone.
	 */
	private Element findMatch(ArrayList<Element> elements, Element element) 
	{
		for (Element candidate : elements) {
			if (candidate.getNodeName().equals(element.getNodeName()) 
					&& candidate.getAttribute("name").equals(element.getAttribute("name"))) {
				return candidate;
			}
		}
		return null;
	}
}
