package psdi.tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a test fix xml: each element under the root is one fix, its child elements (apar,
 * filenames, remarks, mm-dd-yyyy) its values.
 */
public class TestFixXML {
	public static List<HashMap<String, String>> getTestFixList(InputStream in) throws Exception {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Node fix = root.getFirstChild(); fix != null; fix = fix.getNextSibling()) {
			if (!(fix instanceof Element))
				continue;
			HashMap<String, String> values = new HashMap<String, String>();
			for (Node n = fix.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					values.put(n.getNodeName().toLowerCase(), n.getTextContent().trim());
			list.add(values);
		}
		return list;
	}
}
