package psdi.server;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a product description xml.
 */
public class VersionXML {
	/** The text of each element under the root, keyed by the element's lower-cased name. */
	public static HashMap isOKToGo(InputStream in) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				map.put(n.getNodeName().toLowerCase(), n.getTextContent().trim());
		return map;
	}
}
