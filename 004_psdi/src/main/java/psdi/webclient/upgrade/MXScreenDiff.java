package psdi.webclient.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MXScreenDiff is the command line utility for creating an update script for use
 * by the MAXIMO (MXES) Screen Upgrade Utility. This utility performs
 * a comparison of two sets of previously extracted XML formatted screen
 * or application definitions. 
 */
public class MXScreenDiff extends MXUpgradeUtility
{
	//	Default values for file names
	private static final String DEFAULT_ORIGINAL_FILENAME="baseline.xml";
	private static final String DEFAULT_MODIFIED_FILENAME="mxversion.xml";
	private static final String DEFAULT_TRANSACTION_FILENAME="transactions.xml";
	
	private static final String POWERAPPNAME = "ctrl_powerapp";
	private static final String DUMMY_BASELINE_APPNAME = "dQr52l";
	
	//	Turns on logging of progress and transactions
	private boolean verbose;
	
	//	Contains remove tags which are written after all other transactions
	//	for each parent element are written.  This is necessary to avoid 
	//	removing elements should they need to be temporarily moved as part
	//	of the move transactions.
	ArrayList<Element> removeTags = new ArrayList<Element>();
	
	//	Used to maintain modifies elements, removals, and recently added elements.
	Hashtable<String, Boolean> addedIds = new Hashtable<String, Boolean>(100);
	Hashtable<String, Boolean> modIds = new Hashtable<String, Boolean>(100);
	Hashtable<String, Boolean> removeIds = new Hashtable<String, Boolean>(100);
	Hashtable<String, Boolean> removeNowIds = new Hashtable<String, Boolean>(100);
	
	private PresentationInfo pi = null;
	
	private static boolean DEBUG = false;
	private static Element match;
	private static String beforeId;
	
	/*
	 * Determine if an element or one of its parents is a presentation definition.  Parents
	 * could be systemlib elements which are allowed.
	 */
	private boolean isPresentation(Node element) {
		String type = element.getNodeName();
		boolean result = type.equalsIgnoreCase("presentation") || type.equalsIgnoreCase("systemlib");
		if (result) {
			Node entity = element.getParentNode();
			// The parent must not itself qualify, so a presentation or systemlib directly inside
			// one is not treated as an application. The Document node above a root element never
			// matches, so a root presentation qualifies.
			result = entity != null ? !isPresentation(entity) : result;
		}
		return result;
	}
	
	/*
	 * Create a new <add> element in the update script document.  Set appropriate attributes and
	 * create <setproperty> elements for each of the add attributes.  Generate <add> calls for all new
	 * elements contained within the added element.
	 */
	private void addElement(String targetParent, Element elementToAdd, String beforeId) throws Exception {
		// An add needs a container id. Children are added with their parent's id as container, so
		// the descendants of an added element that has no id are skipped.
		if (targetParent.equals("")) {
			return;
		}
		
		Element addTransaction;
		addTransaction = updateScriptDocument.createElement("add");
		
		addTransaction.setAttribute("control", elementToAdd.getNodeName());
		addTransaction.setAttribute("container", targetParent);
		
		if(beforeId != null) {
			addTransaction.setAttribute("before", beforeId);
		}
		
		NamedNodeMap attrs = elementToAdd.getAttributes();
		for (int i=0; i<attrs.getLength(); i++) {
			setAttribute(addTransaction, (Attr)attrs.item(i));
		}
		
		applicationTag.appendChild(addTransaction);
		if(verbose) {
			writeFormatedDocument(this.logStream, 3, addTransaction);
		}
		
		// this is a search function which will search the current element to find all elements that are already in the presentation element.
		// This is to prevent us from adding a new "id" that was previously deleted in a base presentation xml to a presentation xml.
		
		NodeList list = elementToAdd.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			if (list.item(i) instanceof Element) {
				Element child = (Element)list.item(i);
				String id = child.getAttribute("id");	
				Element originalMatch = searchAllElementsForID(pi.original, id);
				// Children whose id exists nowhere in the original app are added recursively. With
				// before left null they are appended in document order.
				if (originalMatch == null) {
					addElement(elementToAdd.getAttribute("id"), child, null);
				} else if (child!= null && !child.getTagName().equals(originalMatch.getTagName())){
					//make sure they are the same objects before trying any manipulation... if not remove and then add.
					Element removeTag = generateRemove(id, ((Element)originalMatch.getParentNode()).getAttribute("id"), "now");
					// Descendants are compared before the removenow is written, so any moves out
					// of the old element come first.
					compareElements(originalMatch, child);
					
					if(removeTag != null) {
						applicationTag.appendChild(removeTag);
						if(verbose) {
							writeFormatedDocument(this.logStream, 3, removeTag);
						}					
					}					
					addElement(elementToAdd.getAttribute("id"), child, null);				
					
				} else {
					//		If this entity has a match then move it and compare it
					if (removeNowIds.get(((Element)originalMatch.getParentNode()).getAttribute("id").toLowerCase()) != null) {
						// The original container or the new container is already scheduled for
						// immediate removal, so the child is re-added rather than moved. Recording
						// its id makes the child's own children take the same path.
						if (removeNowIds.get(id.toLowerCase()) == null) {							
							removeNowIds.put(id.toLowerCase(), Boolean.TRUE);
						}
						addElement(elementToAdd.getAttribute("id"), child, null);	
					} else if (removeNowIds.get(((Element)child.getParentNode()).getAttribute("id").toLowerCase()) != null) {
						if (removeNowIds.get(id.toLowerCase()) == null) {							
							removeNowIds.put(id.toLowerCase(), Boolean.TRUE);
						}
						addElement(elementToAdd.getAttribute("id"), child, null);
					} else {
						if(DEBUG) System.out.println("addElement() - creating move");
						// Otherwise the existing control is moved into the new element and then
						// diffed against its original.
						generateMove(id, elementToAdd.getAttribute("id"), "1");

						checkForModifiedAttributes(originalMatch, child);
						if (child == null) {
							compareChildren(originalMatch);
						} else {
							compareElements(originalMatch, child);
						}
					}
				} 
			}
		}
	}
	
	/* 
	 * compare each element by comparing the element's attributes and making
	 *	a recursive call for each of the element's child elements. 
	 */
	private void compareElements(Element original, Element modified) throws Exception
	{
		// Get the id of the element being compared.
		String modId = modified.getAttribute("id").toLowerCase();
		
		// Compare the attributes unless there is no ID
		if (!modId.equals("")) 
		{
			// Attributes are compared only for elements with an id whose tag names match ignoring
			// case.
			if (verbose) {
				this.logStream.println("\t\t" + currentApp + ":::" + original.getTagName() + ":::" + modId);
			}
			if (modified.getTagName().equalsIgnoreCase(original.getTagName())) {
				checkForModifiedAttributes(original, modified);
			}
		}
		
		// Get the full list of current child nodes
		NodeList originalChildren = original.getChildNodes();
		NodeList modifiedChildren = modified.getChildNodes();

		ArrayList<String> orderedChildren = new ArrayList<String>();
		boolean found;
		
		// Compare each child element in the original element.  This will check for
		// delete operations and cause the comparison to be performed on
		// element matches and delete transactions to be generated for those which
		// did not match.
		for (int i=0; i < originalChildren.getLength(); i++) 
		{
			if (originalChildren.item(i) instanceof Element) 
			{
				String id;
				Element originalElement = (Element)originalChildren.item(i);
				id = originalElement.getAttribute("id").toLowerCase();
				
				// Get the id of the child element to be checked (if there is any).
				if (!id.equals(""))
				{
					// Compare the child with a an element from the modified set.  If the match
					// cannot be found, the element is discarded.
					Element matchingElement = findElementWithID(modifiedChildren, id);
					// Looks at the same level first. A hit elsewhere in the modified app sets
					// found, meaning the child moved out, and its move is written when its new
					// container is processed.
					if (matchingElement == null) {
						matchingElement = searchAllElementsForID(pi.modified, id);
						if (matchingElement != null) {
							found = true;
						} else {
							found = false;
						}
					} else {
						found = false;
					}

					// A counterpart with a different tag counts as gone. generateRemove is still
					// called, so the id is recorded in removeIds, but the remove is queued only
					// when no counterpart exists anywhere.
					if(matchingElement == null || !matchingElement.getTagName().equals(originalElement.getTagName())) {
						Element removeTransaction = generateRemove(id, modId, "");
			
						// Compare the two child elements.  Possible cases are 1) perform the comparison on the 
						// two elements.  2) compare children to the original element.
						if (matchingElement == null) {
							compareChildren(originalElement);
						} else {
							compareElements(originalElement, matchingElement);
						}
			
						if(matchingElement == null && removeTransaction != null) {
							//	Do not add remove tag to transaction list if the element
							//	was deleted
							removeTags.add(removeTransaction);		// <----- queue up the removal code until elements have been moved.
						}
					} //nothing else happens as the move will happen later
					else if (!found) {
						// Only children still present at this level seed orderedChildren. Moved-in
						// and new children are inserted by the backward pass.
						orderedChildren.add(id); //			<----- beware, we aren't in a moved controller.
					}				
				}
			}
		}

		/*
		 * We're going to add elements first and then reorder them so that we don't
		 * orphan any elements.
		 */
		String idBeforeCurrent = null;

		//make sure we are looking on the modified side
		for (int i=modifiedChildren.getLength()-1; i >=0; i--) 
		{
			if (modifiedChildren.item(i) instanceof Element) 
			{
				Element modifiedElement = (Element)modifiedChildren.item(i);
				String id = modifiedElement.getAttribute("id").toLowerCase();
				Element matchingElement = findElementWithID(originalChildren, id);
				if(matchingElement==null || !modifiedElement.getTagName().equals(matchingElement.getTagName())) { 
					//if we don't have a match on the original controller then it is a move (for now)
					matchingElement = searchAllElementsForID(pi.original, id); 
					if (matchingElement != null && modifiedElement.getTagName().equals(matchingElement.getTagName())){
						generateMove(matchingElement.getAttribute("id"), modId, "2");
						// Elements with children get their attributes checked by the
						// compareElements call below, and modIds keeps either path from writing a
						// second modify.
						if(!matchingElement.hasChildNodes()) {
							checkForModifiedAttributes(matchingElement, modifiedElement);
						}
						if (modifiedElement == null) {
							compareChildren(matchingElement);
						} else {
							compareElements(matchingElement, modifiedElement);
						}
					} else {
						//make sure they are the same objects before trying any manipulation... if not remove and then add.
						if (matchingElement != null && !modifiedElement.getTagName().equals(matchingElement.getTagName())){
							// The element with this id has changed tag, so the old one is removed
							// immediately and the new one added in its place. The nested
							// compareElements runs first so that its transactions precede the
							// removenow.
							Element removeTag = generateRemove(id, ((Element)matchingElement.getParentNode()).getAttribute("id"), "now");
							compareElements(matchingElement, modifiedElement);
							
							if(removeTag != null) {
								applicationTag.appendChild(removeTag);
							}
							if(verbose) {
								writeFormatedDocument(this.logStream, 3, removeTag);
							}
						}						
						
						// addedIds stops the same id from being added twice within one
						// application.
						if (addedIds.get(id)==null) {
							addedIds.put(id, Boolean.TRUE);
							addElement(modId, modifiedElement, idBeforeCurrent);
						}
					}
					// Places the new or moved-in id just ahead of its following sibling when that
					// sibling is already in orderedChildren, otherwise at the end.
					if (idBeforeCurrent != null && orderedChildren.indexOf(idBeforeCurrent.toLowerCase()) != -1) {						
						orderedChildren.add(orderedChildren.indexOf(idBeforeCurrent.toLowerCase()), id.toLowerCase());
					} else {
						orderedChildren.add(id.toLowerCase());
					}
				}
				// Because this loop runs backwards, this becomes the id of the following sibling
				// for the next element handled, which is what an add's before attribute and the
				// insertion into orderedChildren need.
				idBeforeCurrent = modifiedElement.getAttribute("id");
			}
		}
		
		/* Collect the ids of the modified children and make sure they match the ordered list */
		ArrayList<String> currentChildIds = new ArrayList<String>();
		for (int i=0; i<modifiedChildren.getLength(); i++) {
			if (modifiedChildren.item(i) instanceof Element) {
				String id = ((Element)modifiedChildren.item(i)).getAttribute("id").toLowerCase();
				if(!id.equals("")) {
					currentChildIds.add(id);					
				}
			}
		}
		// After both passes orderedChildren must hold exactly one entry per modified child that
		// has an id. Any other count means the two lists cannot be reconciled, so processing stops
		// and the element's ancestor path is logged.
		if (orderedChildren.size() != currentChildIds.size()) { //this is a critical error where the operation has failed and doesn't match.
			this.logStream.println("INVALID INPUT!");
			Element messageGeneratingElement = original;
			String manualTraversal = "";
			while (messageGeneratingElement.getParentNode() instanceof Element) {
				messageGeneratingElement = (Element)messageGeneratingElement.getParentNode();
				// Each ancestor is prepended, so the logged tree reads from the root down.
				manualTraversal = "\n    " + messageGeneratingElement.getNodeName() + "(id=" + (messageGeneratingElement.getAttribute("id") + ")") + manualTraversal;
			}
			this.logStream.print("Tree of element in error:" + manualTraversal + "\n    " + original.getNodeName() + "(id=" + (original.getAttribute("id") + ")\n"));
			this.logStream.println("The original element contained " + orderedChildren.size() + " children but modified contains " + currentChildIds.size()
					+ ". Possible cause is a child tag with no id.");
			throw new Exception("Problem in input data for control:" + modId);
		}
		
		/*
		 * Reorder the elements based on the change in ordering which occurred from the original ordering
		 */		
		int maxIndex = currentChildIds.size()-1;
		// Walks adjacent pairs of the modified order from the end and emits a move only when the
		// earlier id does not already sit just ahead of the later one in orderedChildren. For
		// example, ordered [a,b,c] against modified [c,a,b]: pair (a,b) is in place and pair (c,a)
		// is not, so one move of c is made and orderedChildren becomes [c,a,b].
		for (int i=0; i < maxIndex; i++) { // this is a call for each element to be moved around inside the same Container
			String idBeforeCurrentId = currentChildIds.get(maxIndex-i-1);
			String currentId = currentChildIds.get(maxIndex-i);
			int currentIdIndex = orderedChildren.indexOf(currentId);
			if (currentIdIndex != 0 && orderedChildren.get(currentIdIndex-1).equalsIgnoreCase(idBeforeCurrentId)) {
				continue;
			}
			generateMove(idBeforeCurrentId, modId, "3");

			// Keeps orderedChildren in step with the move just emitted, so later pairs are judged
			// against the order the script will actually produce.
			orderedChildren.remove(orderedChildren.indexOf(idBeforeCurrentId));
			orderedChildren.add(orderedChildren.indexOf(currentId), idBeforeCurrentId);
		}

		// Perform an element by element comparison of each child element of both
		// the original and the modified elements.
		for (int i=0; i < originalChildren.getLength(); i++) 
		{
			if (originalChildren.item(i) instanceof Element) 
			{
				Element originalElement = (Element)originalChildren.item(i);
				String childid = originalElement.getAttribute("id").toLowerCase();
				
				if (!childid.equals("")) 
				{
					// Recurses into each child whose id appears at the same level on both sides.
					// Moved children were already compared where their move was generated.
					for (int j=0; j < modifiedChildren.getLength(); j++) 
					{
						if (modifiedChildren.item(j) instanceof Element) 
						{
							Element modifiedElement = (Element)modifiedChildren.item(j);
							if (childid.equalsIgnoreCase(modifiedElement.getAttribute("id"))) 
							{
								compareElements(originalElement, modifiedElement);
								break;
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Create a new modified element with all differences from the two elements being compared.
	 * This method handles translatable and non-translatable attributes.  For translatable attributes
	 * we only compare string values as of current design.  For non-translatable attributes, the default
	 * comparison is a case insensitive string comparison.
	 */
	private void checkForModifiedAttributes(Element original, Element modified) {
		
		// Check to see if this element has already had its attributes checked.  This would indicate that the element
		// existed on the original and has not moved but its location in the modified appears next to another element
		if (modIds.get(original.getAttribute("id")) != null) {
			return;
		} else {
			// modIds is cleared per application, so each original id gets at most one modify per
			// application even when reached both from a move and from normal recursion.
			modIds.put(original.getAttribute("id"), Boolean.TRUE);
		}
		
		//	Check the attributes for modification
		Element modifyTransaction;
		modifyTransaction = updateScriptDocument.createElement("modify");
		modifyTransaction.setAttribute("control", original.getAttribute("id"));
		
		// Compare all attributes of the original element wtih the attributes of the modified element.  Three possible cases...
		// 1.) the attribute existed in the original, but not the modified, 2).the attribute values differ on the two
		// elements, or 3.) the attribute is found in both.
		NamedNodeMap originalAttrs = original.getAttributes();
		NamedNodeMap modifiedAttrs = modified.getAttributes();
		for (int i=0; i<originalAttrs.getLength(); i++) 
		{
			String name = originalAttrs.item(i).getNodeName();
			if (verbose) {
				this.logStream.println("\t\t\t"+name+":::(orig=" + original.getAttribute(name) + "),(cust=" +
					modified.getAttribute(name) + ")");
			}
			
			// Translatability is looked up by the modified element's tag. Translatable values must
			// match exactly; other values count as changed only if they differ ignoring case.
			boolean translatable = isAttrTranslatable(modified.getNodeName(), name);
			if (!modified.hasAttribute(name)) 
			{
				// An attribute present only in the original is cleared on the control.
				clearAttribute(modifyTransaction, (Attr)originalAttrs.item(i));
			} 
			else if (!translatable && !original.getAttribute(name).equalsIgnoreCase(modified.getAttribute(name))) 
			{
				setAttribute(modifyTransaction, modified.getAttributeNode(name));
			} 
			else if (translatable && !original.getAttribute(name).equals(modified.getAttribute(name))) 
			{
				setAttribute(modifyTransaction, modified.getAttributeNode(name));
			}
		}
		
		// Add any attributes from the modified element which did not exist in the original
		for (int i=0; i<modifiedAttrs.getLength(); i++) 
		{
			if (!original.hasAttribute(modifiedAttrs.item(i).getNodeName()))
			{
				setAttribute(modifyTransaction, (Attr)modifiedAttrs.item(i));
			}
		}

		// If this element contains difference in attributes then disable, clear, modify or add the new 
		if (modifyTransaction.hasChildNodes()) {
			applicationTag.appendChild(modifyTransaction);
			if(verbose) {
				writeFormatedDocument(this.logStream, 3, modifyTransaction);
			}
		}
	}

	/**
	 * Writes modified elements to the output document
	 * @param removeElements
	 */
	private void writeTransactions(ArrayList<Element> removeElements) {
		for (Element elm : removeElements) {
			applicationTag.appendChild(elm);
			if(verbose) {
				writeFormatedDocument(this.logStream, 3, elm);
			}	
		}
	}
	
	/*
	 * Walk the children of an element and compare each one that still exists
	 * somewhere in the modified application.
	 */
	private void compareChildren(Element current) throws Exception {
		String id;
		Element child;
		Element match;
		if (current.hasChildNodes()) {
			NodeList children = current.getChildNodes();
			for (int i=0; i<children.getLength(); i++) {
				if (children.item(i) instanceof Element) {
					child = (Element)children.item(i);
					id = child.getAttribute("id");
					match = searchAllElementsForID(pi.modified, id);
					// A removed element's descendants that still exist elsewhere are compared
					// against their new copies, though childless ones are skipped. Descendants
					// that are gone are searched further down.
					if (match != null) {
						if (child.hasChildNodes()) {
							compareElements(child, match);
						}
					} else {
						compareChildren(child);
					}
				}
			}
		}
	}
	
	/**
	 * Prints the node name and id of all descendant elements.
	 * @param element
	 */
	private void printAllChildren(Element element) {
		if (element.hasChildNodes()) {
			final NodeList childNodes = element.getChildNodes();
			for(int i=0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if(childNode instanceof Element) {
					System.out.println(childNode.getNodeName()+", "+((Element)childNode).getAttribute("id"));
					printAllChildren((Element)childNode);
				}
			}
		}
	}
	
	/**
	 * Searches all descendants of an element for the first element with the given id.
	 * 
	 * @param control
	 * @param id
	 * @return the matching element or null
	 */
	private Element searchAllElementsForID(Element control, String id) {
		// match is static and shared by every search, so it must be reset first or the previous
		// search's result would be returned without looking.
		match = null;
		return searchAllElementsForIDRecurse(control, id);
	}
	
	private Element searchAllElementsForIDRecurse(Element control, String id) {
		if (control.hasChildNodes()) {
			final NodeList childNodes = control.getChildNodes();
			// The recursive call's return value is ignored. A hit deep in the tree is reported
			// through the static match field, and the loop test on match stops every enclosing
			// level as soon as it is set.
			for(int i=0; i < childNodes.getLength() && match==null; i++) {
				if (childNodes.item(i) instanceof Element) {
					Element current = (Element)childNodes.item(i);
					// Ids compare case-insensitively, and the first hit in depth-first document
					// order wins, so a duplicated id always resolves to its earliest occurrence.
					if (current.getAttribute("id").equalsIgnoreCase(id)) {
						match = current;
						break;					
					}
					searchAllElementsForIDRecurse(current, id);
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Finds the id of the sibling element that follows the element with the given id.
	 * @param node
	 * @param id
	 * @return the id of the following element or null
	 */
	private String searchForIDAfterElement(Element node, String id) {
		// beforeId is static like match and also acts as the stop signal for every recursion
		// level, so it must start out null.
		beforeId = null;
		return searchForIDAfterElementRecurse(node, id);
	}
	
	private String searchForIDAfterElementRecurse(Element maxiContainer, String id) {
		// found is local to one level, so only a sibling of the matching element is reported. The
		// matching element's own children are never searched, and if it is the last element at its
		// level the search goes on in other subtrees.
		boolean found = false;
		if (maxiContainer.hasChildNodes()) {
			final NodeList childNodes = maxiContainer.getChildNodes();
			for(int i=0; i < childNodes.getLength() && beforeId==null; i++) {
				if (childNodes.item(i) instanceof Element) {
					Element current = (Element)childNodes.item(i);
					if(found) {
						beforeId = current.getAttribute("id");
						break;
					}
					if (current.getAttribute("id").equalsIgnoreCase(id)) {
						found = true;
					} else {
						searchForIDAfterElementRecurse(current, id);
					}
				}
			}
		}
		
		return beforeId;
	}
	
	/**
	 * Searches a NodeList for the Element identified by the ID parameter
	 * @param nodes
	 * @param id
	 * @return
	 */
	private Element findElementWithID(NodeList nodes, String id) {
		
		for (int i=0; i < nodes.getLength(); i++) 
		{
			if (nodes.item(i) instanceof Element) 
			{
				Element node = (Element)nodes.item(i);
				if (node.getAttribute("id").equalsIgnoreCase(id)) 
				{
					return node;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Creates a <move> transaction and appends it to the current application.
	 * @param childId
	 * @param parentId
	 * @param mode
	 * @return
	 */
	private Element generateMove(String childId, String parentId, String mode) {
		Element move;
		move = updateScriptDocument.createElement("move");	
		move.setAttribute("child", childId);
		move.setAttribute("container", parentId);

		// The before attribute names the element that follows childId in the modified tree, so the
		// move lands the child directly ahead of it. With no following sibling the attribute is
		// left off.
		String newBefore = searchForIDAfterElement(pi.modified, childId);
		if(newBefore != null) {
			move.setAttribute("before", newBefore);
		}
		applicationTag.appendChild(move);
		if(verbose) {
			writeFormatedDocument(this.logStream, 3, move);
		}						
		return move;
	}
	
	/**
	 * Creates a <remove> or <removenow> transaction.
	 * @param removeId
	 * @param removeFromId
	 * @param mode
	 * @return the transaction, or null if the id was already removed
	 */
	private Element generateRemove(String removeId, String removeFromId, String mode) {
		// Immediate removes are never deduplicated. Ordinary removes are created once per id, and
		// a repeat returns null, which callers must check.
		Element removeTag;
		if(mode.startsWith("now")) {
			removeTag = updateScriptDocument.createElement("removenow");
			if (removeNowIds.get(removeId.toLowerCase())==null) {
				removeNowIds.put(removeId.toLowerCase(), Boolean.TRUE);
			}
		} else {
			if (removeIds.get(removeId)==null) {
				removeIds.put(removeId, Boolean.TRUE);
				removeTag = updateScriptDocument.createElement("remove");				
			} else {
				return null;
			}
		}
		removeTag.setAttribute("control", removeId);
		removeTag.setAttribute("container", removeFromId);
		
		return removeTag;
	}
	
	/**
	 * Create an add template
	 * @param templateApp
	 */
	private void addTemplateTransactions(Element templateApp) {
		// Check the attributes for modification
		Element modifyTransaction;
		modifyTransaction = updateScriptDocument.createElement("modify");
		modifyTransaction.setAttribute("control", templateApp.getAttribute("id"));
		
		NamedNodeMap attrs = templateApp.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++) {
			String nodeName = attrs.item(i).getNodeName();
			// Only translatable attributes are copied, for the template element and every
			// descendant.
			if(isAttrTranslatable(templateApp.getNodeName(), nodeName)) {
				setAttribute(modifyTransaction, (Attr)attrs.item(i));
			}
		}
		
		if(modifyTransaction.hasChildNodes()) {
			applicationTag.appendChild(modifyTransaction);
			if(verbose) {
				writeFormatedDocument(this.logStream, 3, modifyTransaction);
			}
		}
		
		//	Process child elements
		NodeList childNodes = templateApp.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			if(childNodes.item(i) instanceof Element) {
				addTemplateTransactions((Element)childNodes.item(i));
			}
		}		
	}
	
	/**
	 * Registers a baseline application definition.
	 * @param node
	 */
	private void registerApplication(Node node, HashMap<String, PresentationInfo> applications) {
		
		// Text and other non-element nodes between applications are ignored.
		if(!(node instanceof Element)) return;
		
		Element appElement = (Element)node;
	
		PresentationInfo pi = new PresentationInfo(this);
		
		// mobileapp-cdc applications are keyed by name and all others by id, lowercased so lookups
		// ignore case.
		String appId = appElement.getAttribute((appElement.getNodeName().equalsIgnoreCase("mobileapp-cdc") ? "name" : "id")).toLowerCase();
		pi.setId(appId);		

		pi.original = appElement;

		// A later baseline with the same key replaces the earlier one, and only a warning is
		// logged.
		boolean hasDupBase = applications.containsKey(pi.getId());
		applications.put(pi.getId(), pi);		
		
		logStream.println("\t\tLoaded " + pi + " ..." + (hasDupBase ? " **Warning baseline loaded multiple times**" : ""));
			
		// The ctrl_powerapp presentation nested inside toolbox is registered as its own baseline
		// unless one is already present. Only the first such child is used.
		if (pi.getId().equalsIgnoreCase("toolbox") && !applications.containsKey(POWERAPPNAME)) {
			//if we don't already have powerappsbase
			NodeList children = appElement.getChildNodes();
			for (int j=0; j < children.getLength(); j++) {
				if (children.item(j) instanceof Element) {
					Element child = (Element)children.item(j);
					String name =child.getNodeName();
					String id = child.getAttribute("id");				
					if (name.equalsIgnoreCase("presentation") && id.equalsIgnoreCase(POWERAPPNAME)) {
						// open the base power apps app
						PresentationInfo subPi = new PresentationInfo(this);
						subPi.setId(POWERAPPNAME);
						subPi.original = child;
						
						applications.put(subPi.getId(), subPi);						
						return;								
					}
				}				
			}
		}		
	}
	
	public void comparePresentations(String origFile, Element original, Element modified) throws Exception 
	{
		HashMap<String, Element> baselineFiles  = new HashMap<String, Element>();
		baselineFiles.put(origFile, original);
		
		comparePresentations(baselineFiles, modified);
	}
	
	/**
	 * 
	 * @param originalFiles
	 * @param modified
	 * @throws Exception 
	 */
	public void comparePresentations(HashMap<String, Element> originalFiles, Element modified) throws Exception 
	{
		
		loadTranslatableProperties();
		updateScript.setAttribute("version", modified.getAttribute("version"));
		
		Iterator<String> it;		
		HashMap<String, PresentationInfo> applications = new HashMap<String, PresentationInfo>();
	
		// load original apps into list
		
		it = originalFiles.keySet().iterator();	
		
		logStream.println("Loading Baseline Applications ... ");
		
		while (it.hasNext()) {
			String currentFile = it.next();
			logStream.println();
			logStream.println("\tFile: " + currentFile);
			logStream.println();
			Element appElement = originalFiles.get(currentFile);
			// A file whose root is a container holds many applications, each registered from its
			// children. A single-application root is registered directly.
			if (!appElement.getNodeName().equalsIgnoreCase("presentation") 
					&& !appElement.getNodeName().equalsIgnoreCase("systemlib")
					&& !appElement.getNodeName().equalsIgnoreCase("mobileapp-cdc")) {
					NodeList appChildren = appElement.getChildNodes();
					for (int i=0; i < appChildren.getLength(); i++) {
						Node child = appChildren.item(i);
						registerApplication(child, applications);
					}
			} else {
				registerApplication(appElement, applications);
			}
			
			
		}
		
		// load modified versions of apps into list
		
		logStream.println();
		logStream.println("Loading Modified Applications ...");
		logStream.println();
		
		if (modified.getNodeName().equalsIgnoreCase("presentationset")) {
			NodeList children = modified.getChildNodes();
			for (int i=0; i < children.getLength(); i++) {
				if (children.item(i) instanceof Element) {
					Element appElement = (Element)children.item(i);
					loadPresentationInfo(appElement, applications);
				}
			}
		} else {
			loadPresentationInfo(modified, applications);
		}
		
		// resolve the baseline definition of every modified application
		
		boolean keepRunning = true;
		// Repeats until every entry has a baseline element. An entry whose originalapp entry is
		// itself still unresolved copies a null and is retried on the next pass, so chains of
		// originalapp resolve one link per pass.
		while (keepRunning) 
		{
			keepRunning=false;
			for (Iterator<PresentationInfo> appIt = applications.values().iterator(); appIt.hasNext();) {
				pi = appIt.next();
				if (pi.original == null) {
					keepRunning = true;
					if (pi.getOriginalApp() == null) 
					{
						pi.setOriginalApp(POWERAPPNAME);					
					}
					
					PresentationInfo original = applications.get(pi.getOriginalApp());
					if(original != null) {
						pi.original = original.original;
					} else { //PresentationInfo was null
						// A systemlib with no baseline entry gets an empty systemlib element with
						// the same id, so every control in it is diffed as an add. The lookup key
						// is the entry's own lowercased id, so the entry gets this empty baseline
						// itself.
						if (pi.modified.getNodeName().equalsIgnoreCase("systemlib")) { // if it is a systemlib we may have a null original.
							String newName = pi.modified.getAttribute("id");
							pi.setOriginalApp("");
							original = applications.get(newName.toLowerCase()); //should be the same thing as "original"
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setValidating(false);
							DocumentBuilder builder = factory.newDocumentBuilder();
							Document baselineDoc = builder.newDocument();
							original.original = baselineDoc.createElement("systemlib");
							original.original.setAttribute("id", newName);
							pi.original = original.original;
						} else {
							// Any other unknown originalapp falls back to ctrl_powerapp.
							pi.setOriginalApp(POWERAPPNAME);
							original = applications.get(pi.getOriginalApp());
							pi.original = original.original;							
						}
					}
				}
			}
		}
		
		TreeSet<PresentationInfo> presentations = new TreeSet<PresentationInfo>(applications.values());
		
		// The ctrl_powerapp entry serves only as a baseline for new applications. When it sorts
		// last it is dropped, so no transactions are written for it.
		if (presentations.last().getId().equalsIgnoreCase(POWERAPPNAME)) 
		{
			presentations.remove(presentations.last());
		}
		
		//	Compare each of the applications.  This allows all new elements 
		//	to be added first since the <add> logic will move entities 
		//	to their proper parent if the parent has already been added.
		
		logStream.println();
		logStream.println("Comparing Applications ...");
		logStream.println();
		Iterator<PresentationInfo> i = presentations.iterator();
		while(i.hasNext()) {
			
			pi = i.next();
			
			if (pi.modified==null) { //if there is no modified strain then it was removed
				continue;
			}
			
			logStream.println("\n\tApplication *** " + pi + " ...");
			
			String nodeType = pi.modified.getNodeName();
			if(isPresentation(pi.modified)) {
				currentApp = pi.getId();
				
				applicationTag = updateScriptDocument.createElement(nodeType.equalsIgnoreCase("presentation") ? "app" : "systemlib");
				applicationTag.setAttribute("id", pi.modified.getAttribute("id"));
				applicationTag.setAttribute("apptype", "webclient");
				
				
			//	If this is a new app then apply the template
				if (pi.getOriginalApp() != null) 
				{
					// An application based on ctrl_powerapp is new, so the translatable template
					// attributes are written before its diff. Other applications record which
					// baseline they derive from.
					if (pi.getOriginalApp().equalsIgnoreCase(POWERAPPNAME)) 
					{
						logStream.println("\n\t\tApply New Application Template....\n");
						addTemplateTransactions(pi.original);
					} 
					else
					{
						applicationTag.setAttribute("originalapp", pi.getOriginalApp());
					}
				}
				
				//	compare elements in the application
				
				logStream.println("\n\t\tCompare Elements...\n");
				// The tracking tables hold ids for one application only. Leftover ids would
				// suppress adds, modifies and removes in the next one.
				removeTags.clear();
				modIds.clear();
				addedIds.clear();
				removeIds.clear();
				removeNowIds.clear();
				
				compareElements(pi.original, pi.modified);
				writeTransactions(removeTags);
			}
			else  //else it must be an cdc application
			{
				applicationTag = updateScriptDocument.createElement("app");
				applicationTag.setAttribute("apptype", "mobileapp-cdc");
				
				MXMobileDiff mxMobileDiff = new MXMobileDiff();
				mxMobileDiff.setUpdateScriptDocument(updateScriptDocument);
				mxMobileDiff.setUpdateScriptElement(updateScript);
				mxMobileDiff.setApplicationTagElement(applicationTag);
				
				mxMobileDiff.compareApplicationDefinitions(pi.original, pi.modified);
			}
			// Applications that produced no transactions are left out of the script.
			if (applicationTag.hasChildNodes()) {
				updateScript.appendChild(applicationTag);
			}
		}
	}
	
	private void loadPresentationInfo(Element appElement, HashMap<String, PresentationInfo> applications) 
	{
		boolean isPresentation = isPresentation(appElement);
		// Presentations and systemlibs are keyed by id and other roots by name, lowercased as in
		// registerApplication.
		String appId = appElement.getAttribute( isPresentation ? "id" : "name").toLowerCase();
		
		PresentationInfo pi;
		// If a baseline with the same id was loaded, that entry also gets the modified side.
		// Otherwise the entry starts without a baseline, to be resolved after loading.
		if(applications.containsKey(appId)) {
			pi = applications.get(appId);
		} else {
			pi = new PresentationInfo(this);
			pi.setId(appId);
			String originalAppId = appElement.getAttribute("originalapp").toLowerCase();
			if (originalAppId.equals(""))
			{
				if (appElement.getTagName().equalsIgnoreCase("systemlib"))
				{
					// A systemlib with no originalapp is pointed at DUMMY_BASELINE_APPNAME. When
					// no loaded application has that key, resolution gives it an empty baseline.
					pi.setOriginalApp(DUMMY_BASELINE_APPNAME); // this is to flag that we are working with an app that isn't truly tied to another one.  This is for controller creation
				} 
				else
				{
					pi.setOriginalApp(POWERAPPNAME);														
				}
			}
			else
			{
				pi.setOriginalApp(originalAppId);
			}
			pi.original = null;
			applications.put(pi.getId(), pi);
		}
		pi.modified = appElement;
		logStream.println("\tLoaded " + pi + " ...");			
	}	
		
	/**
	 * Main entry point for utility.  Processes command line arguments and 
	 * instantiates main MxScreenDiff class.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		System.out.println("\nMAXIMO (MXES) Screen Upgrade - Comparison Utility - v1.1");
		System.out.println("For use with Java JDK 1.3 or higher.\n");
				
		String baseline = DEFAULT_ORIGINAL_FILENAME;
		String modified = DEFAULT_MODIFIED_FILENAME;
		String transactions = DEFAULT_TRANSACTION_FILENAME;
		
		boolean logEnabled = true;
		HashMap<String, Element> baselineFiles = new HashMap<String, Element>();
		
		for(int i=0; i < args.length; i++) {
			// Each argument is a two-character flag followed directly by its value with no space,
			// for example -bbase.xml. -q and -d ignore anything after the flag.
			String parameter = args[i].substring(0, 2).toLowerCase();
			String argument = args[i].substring(2);

			switch(parameter.charAt(1)) {
			case 'b':
				baseline = argument;
				break;
			case 'm':
				modified = argument;
				break;
			case 'q':
				logEnabled = false;
				break;
			case 'd':
				DEBUG = true;
				break;
			case 't':
				transactions = argument;
				break;
			default:			
				System.out.println("Usage : -b< file> Baseline 6.x Extract File (baseline.xml)");
				System.out.println("        -b< dir>  Folder name containing 6.x Extract Files (baseline.xml)");
				System.out.println("        -m< file> Modified 6.x Extract File (mxversion.xml)");
				System.out.println("        -t< file> Transaction File (transactions.xml)");
				System.out.println("        -q Quiet");
				System.out.println("        -d Debug Mode");
				System.out.println();
				System.exit(1);
			}
		}
		
		try 
		{
			MXScreenDiff diff = new MXScreenDiff();
			diff.setVerbose(logEnabled);
			
			File file;
			Element root;
			file = new File(baseline);
			// A directory contributes every .xml file directly inside it whose root is one of the
			// four accepted names. Other files and subdirectories are skipped.
			if(file.isDirectory()) 
			{
				// get all of the *.xml files in the directory
				
				File[] files = file.listFiles();
				
				for(int i=0; i < files.length; i++) 
				{
					if(files[i].isFile() && files[i].getAbsolutePath().toLowerCase().endsWith(".xml")) 
					{
						Element presentationRoot = diff.parse(files[i].getAbsolutePath()).getDocumentElement();

						
						if (presentationRoot.getNodeName().equalsIgnoreCase("presentationset")
								|| presentationRoot.getNodeName().equalsIgnoreCase("presentation")
								|| presentationRoot.getNodeName().equalsIgnoreCase("systemlib")
								|| presentationRoot.getNodeName().equalsIgnoreCase("mobileapp-cdc")) { 
							baselineFiles.put(files[i].getAbsolutePath(), presentationRoot);  //if this is a genuine file add it in
						}
						// skip it otherwise
					}
				}
			} 
			else 
			{
				root = diff.parse(baseline).getDocumentElement();	
				baselineFiles.put(baseline, root);
			}	
				
			root = diff.parse(modified).getDocumentElement();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();			
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document updateScriptDoc = builder.newDocument();
			diff.setUpdateScriptDocument(updateScriptDoc);
			
			Element script = updateScriptDoc.createElement("updatescript");
			diff.setUpdateScriptElement(script);
			diff.comparePresentations(baselineFiles, root);
		
			diff.writeFormatedDocument(transactions, script);
			System.out.println();
			System.out.println("Processing Complete.");
			System.out.println();
		}
		catch (Throwable e) {
			e.printStackTrace();
			// Any failure exits with status 2, while bad arguments exit with status 1.
			System.exit(2);
		}
	}

	/**
	 *	Set the verbose flag, used to log progress and transactions
	 */
	public void setVerbose(boolean value) 
	{
		this.verbose = value;
	}

}
