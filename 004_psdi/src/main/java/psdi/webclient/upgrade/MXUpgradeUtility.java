package psdi.webclient.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Base of the screen upgrade utilities. Holds the update script being written and the
 * application element that receives the transactions, and writes the transaction parts:
 * an attribute that is set becomes a <setproperty name=".." value=".."/> child of its
 * transaction and one that is cleared a <clearproperty name=".."/> child.
 */
public class MXUpgradeUtility
{
	//	Resource listing the translatable attributes of each tag, one line a tag
	private static final String TRANSLATABLE_RESOURCE = "translatable.properties";
	
	protected Document updateScriptDocument;
	protected Element updateScript;
	protected Element applicationTag;
	protected PrintStream logStream = System.out;
	protected String currentApp;
	
	//	Entries of the form tag:attribute, both lower case
	private HashSet<String> translatable = new HashSet<String>();
	
	public void setUpdateScriptDocument(Document document) 
	{
		this.updateScriptDocument = document;
	}
	
	public void setUpdateScriptElement(Element script) 
	{
		this.updateScript = script;
	}
	
	/**
	 * Parses an XML file without validation.
	 */
	public Document parse(String path) throws Exception 
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new File(path));
	}
	
	/**
	 * Writes an element and its child elements, one element a line, each level indented
	 * by one tab more than its parent, the element itself by indent tabs.
	 */
	public void writeFormatedDocument(PrintStream out, int indent, Element element) 
	{
		String tabs = "";
		for (int i=0; i < indent; i++) {
			tabs += "\t";
		}
		out.print(tabs + "<" + element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i=0; i < attrs.getLength(); i++) {
			out.print(" " + attrs.item(i).getNodeName() + "=\"" + escape(attrs.item(i).getNodeValue()) + "\"");
		}
		boolean hasChildren = false;
		NodeList children = element.getChildNodes();
		for (int i=0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				if (!hasChildren) {
					out.println(">");
					hasChildren = true;
				}
				writeFormatedDocument(out, indent + 1, (Element)children.item(i));
			}
		}
		out.println(hasChildren ? tabs + "</" + element.getTagName() + ">" : "/>");
	}
	
	/**
	 * Writes an element as an XML document to the named file.
	 */
	public void writeFormatedDocument(String fileName, Element element) throws IOException 
	{
		PrintStream out = new PrintStream(new FileOutputStream(fileName), false, "UTF-8");
		try {
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writeFormatedDocument(out, 0, element);
		} finally {
			out.close();
		}
	}
	
	private static String escape(String value) 
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}
	
	/**
	 * Adds to a transaction the setting of an attribute to its value.
	 */
	public void setAttribute(Element transaction, Attr attr) 
	{
		Element property = transaction.getOwnerDocument().createElement("setproperty");
		property.setAttribute("name", attr.getName());
		property.setAttribute("value", attr.getValue());
		transaction.appendChild(property);
	}
	
	/**
	 * Adds to a transaction the clearing of an attribute.
	 */
	public void clearAttribute(Element transaction, Attr attr) 
	{
		Element property = transaction.getOwnerDocument().createElement("clearproperty");
		property.setAttribute("name", attr.getName());
		transaction.appendChild(property);
	}
	
	/**
	 * Whether the attribute of the tag holds text that is translated, so that its value
	 * compares with case.
	 */
	public boolean isAttrTranslatable(String tag, String attribute) 
	{
		return translatable.contains(tag.toLowerCase() + ":" + attribute.toLowerCase());
	}
	
	/**
	 * Loads the translatable attributes: each property is a tag and its value the tag's
	 * translatable attributes, separated by commas.
	 */
	public void loadTranslatableProperties() throws IOException 
	{
		Properties props = new Properties();
		InputStream in = MXUpgradeUtility.class.getResourceAsStream(TRANSLATABLE_RESOURCE);
		if (in == null) {
			throw new IOException("Resource not found: " + TRANSLATABLE_RESOURCE);
		}
		try {
			props.load(in);
		} finally {
			in.close();
		}
		translatable.clear();
		for (Iterator<Object> it = props.keySet().iterator(); it.hasNext();) {
			String tag = (String)it.next();
			String[] attributes = props.getProperty(tag).split(",");
			for (int i=0; i < attributes.length; i++) {
				translatable.add(tag.toLowerCase() + ":" + attributes[i].trim().toLowerCase());
			}
		}
	}
}
