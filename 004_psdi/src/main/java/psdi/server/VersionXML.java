package psdi.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a product description xml (the files under the product directory of UpdateDB).
 * <p>
 * Each element under the root gives its text, keyed by its lower-cased name: name, depends
 * (product file names, comma-separated), dbmaxvarname, dbversion, lastdbversion, dbscripts,
 * hfdbmaxvarname, hfdbversion, rmicclass, major, minor, modlevel, patch, hotfixlevel. The element
 * extensions becomes a map of extension type to map, one entry per child element:
 * <ul>
 * <li>mboset, mbo (objectname), field (objectname, attributename), service (servicename), bean
 * (app, controlid) and class (name): key "object[/X1/part]/&amp;&amp;1/extends", value the new
 * class (the element's text); without an extends attribute the key is the object alone;
 * <li>xmlextend (extendapp, baseapp, source): key "extendapp/X1/baseapp", value the source
 * products, comma-separated, whose .mxs files are applied to the extending application; its
 * sigoption and maxmenu children go into type xmlextendb, as lists of attribute maps under
 * "extendapp/X1/baseapp/X1/source/X1/sig" and ".../menu".
 * </ul>
 */
public class VersionXML {
	static final String[] REQUIRED = { "name", "dbmaxvarname", "dbversion", "lastdbversion", "dbscripts" };
	static final String[][] KEYS = { { "mboset", "objectname" }, { "mbo", "objectname" },
			{ "field", "objectname", "attributename" }, { "service", "servicename" }, { "bean", "app", "controlid" },
			{ "class", "name" } };

	/** The product description as a map; an exception names a required element that is missing. */
	public static HashMap isOKToGo(InputStream in) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				String name = n.getNodeName().toLowerCase();
				map.put(name, name.equals("extensions") ? extensions((Element) n) : n.getTextContent().trim());
			}
		for (String r : REQUIRED)
			if (map.get(r) == null || ((String) map.get(r)).length() == 0)
				throw new Exception("Product description lacks the element " + r);
		return map;
	}

	static HashMap<String, HashMap<String, Object>> extensions(Element ext) {
		HashMap<String, HashMap<String, Object>> types = new HashMap<String, HashMap<String, Object>>();
		for (Node n = ext.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String type = e.getNodeName().toLowerCase();
			if (type.equals("xmlextend")) {
				String key = e.getAttribute("extendapp") + "/X1/" + e.getAttribute("baseapp");
				type(types, "xmlextend").put(key, e.getAttribute("source"));
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element) {
						String kind = c.getNodeName().equalsIgnoreCase("sigoption") ? "sig" : "menu";
						String listKey = key + "/X1/" + e.getAttribute("source") + "/X1/" + kind;
						HashMap<String, Object> b = type(types, "xmlextendb");
						if (!b.containsKey(listKey))
							b.put(listKey, new ArrayList<HashMap<String, String>>());
						((List) b.get(listKey)).add(attributes((Element) c));
					}
				continue;
			}
			for (String[] k : KEYS)
				if (k[0].equals(type)) {
					String key = e.getAttribute(k[1]);
					if (k.length > 2)
						key += "/X1/" + e.getAttribute(k[2]);
					if (e.hasAttribute("extends"))
						key += "/&&1/" + e.getAttribute("extends");
					type(types, type).put(key, e.getTextContent().trim());
				}
		}
		return types;
	}

	static HashMap<String, Object> type(HashMap<String, HashMap<String, Object>> types, String type) {
		if (!types.containsKey(type))
			types.put(type, new HashMap<String, Object>());
		return types.get(type);
	}

	static HashMap<String, String> attributes(Element e) {
		HashMap<String, String> values = new HashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			values.put(a.item(i).getNodeName().toLowerCase(), a.item(i).getNodeValue());
		return values;
	}
}
