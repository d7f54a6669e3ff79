package psdi.webclient.upgrade;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Applies an update script (.mxs: the transactions XML that MXScreenDiff writes) to the
 * presentations in maxpresentation. Under the root, each app or systemlib element names a
 * presentation by id and holds its transactions, applied in order: add (a new element of tag
 * "control" in "container", before "before"), modify (of control), move (child into container,
 * before "before"), remove and removenow (control); setproperty and clearproperty children set and
 * clear the attributes. A presentation not yet in maxpresentation is made from a copy of its
 * "originalapp", else of the ctrl_powerapp template (an empty systemlib for a systemlib), and inserted.
 */
public class MXApplyTransactions {

	public static void applyScreenUpdates(Connection con, InputStream mxs, PrintStream out, String mxsName) throws Exception {
		apply(con, null, null, mxs, out, mxsName);
	}

	/**
	 * Applies the script's transactions of the base application to the presentation of the
	 * application that extends it.
	 */
	public static void applyScreenUpdates(Connection con, String extendAppName, String baseAppName, InputStream mxs,
			PrintStream out, String mxsName) throws Exception {
		apply(con, extendAppName, baseAppName, mxs, out, mxsName);
	}

	static void apply(Connection con, String extendApp, String baseApp, InputStream mxs, PrintStream out, String mxsName)
			throws Exception {
		Element script = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mxs).getDocumentElement();
		for (Node n = script.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element app = (Element) n;
			String appId = app.getAttribute("id");
			if (baseApp != null) {
				if (!appId.equalsIgnoreCase(baseApp))
					continue;
				appId = extendApp;
			}
			out.println("-- " + mxsName + ": updating presentation " + appId);
			Element pres = load(con, appId);
			boolean isNew = pres == null;
			if (isNew && app.getTagName().equals("systemlib")) {
				pres = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("systemlib");
				pres.setAttribute("id", appId);
			} else if (isNew && (pres = load(con, app.getAttribute("originalapp"))) == null)
				pres = template(con, "ctrl_powerapp");
			if (pres == null)
				throw new Exception("Presentation " + appId + " of " + mxsName + " is not in maxpresentation");
			for (Node t = app.getFirstChild(); t != null; t = t.getNextSibling())
				if (t instanceof Element)
					applyTransaction(pres, (Element) t, out);
			save(con, appId, pres, isNew ? "insert into maxpresentation (presentation, app) values (?, ?)"
					: "update maxpresentation set presentation = ? where app = ?");
		}
	}

	static void applyTransaction(Element pres, Element t, PrintStream out) {
		String kind = t.getTagName();
		Element target = null;
		if (kind.equals("add")) {
			target = pres.getOwnerDocument().createElement(t.getAttribute("control"));
			Element container = find(pres, t.getAttribute("container"));
			if (container == null) {
				out.println("-- WARNING: container " + t.getAttribute("container") + " not found, add skipped");
				return;
			}
			container.insertBefore(target, child(container, t.getAttribute("before")));
		} else if (kind.equals("modify")) {
			target = find(pres, t.getAttribute("control"));
		} else if (kind.equals("move")) {
			target = find(pres, t.getAttribute("child"));
			Element container = find(pres, t.getAttribute("container"));
			if (target != null && container != null)
				container.insertBefore(target.getParentNode().removeChild(target), child(container, t.getAttribute("before")));
			return;
		} else if (kind.equals("remove") || kind.equals("removenow")) {
			target = find(pres, t.getAttribute("control"));
			if (target != null)
				target.getParentNode().removeChild(target);
			return;
		}
		if (target == null) {
			out.println("-- WARNING: control " + t.getAttribute("control") + " not found, " + kind + " skipped");
			return;
		}
		for (Node p = t.getFirstChild(); p != null; p = p.getNextSibling()) {
			if (!(p instanceof Element))
				continue;
			Element prop = (Element) p;
			if (prop.getTagName().equals("setproperty"))
				target.setAttribute(prop.getAttribute("name"), prop.getAttribute("value"));
			else if (prop.getTagName().equals("clearproperty"))
				target.removeAttribute(prop.getAttribute("name"));
		}
	}

	/** The element of that id (ignoring case) in the tree, or null. */
	static Element find(Element root, String id) {
		if (id == null || id.length() == 0)
			return null;
		if (id.equalsIgnoreCase(root.getAttribute("id")))
			return root;
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equalsIgnoreCase(((Element) all.item(i)).getAttribute("id")))
				return (Element) all.item(i);
		return null;
	}

	/** The child of the container with that id, or null (append). */
	static Node child(Element container, String id) {
		Element e = find(container, id);
		return e != null && e.getParentNode() == container ? e : null;
	}

	static Element load(Connection con, String appId) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("select presentation from maxpresentation where app = ?")) {
			ps.setString(1, appId.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? parse(rs.getString(1)) : null;
			}
		}
	}

	/** The template's own presentation, or the element of its id inside another presentation (the toolbox). */
	static Element template(Connection con, String id) throws Exception {
		Element pres = load(con, id);
		try (PreparedStatement ps = con.prepareStatement("select presentation from maxpresentation");
				ResultSet rs = ps.executeQuery()) {
			while (pres == null && rs.next())
				pres = find(parse(rs.getString(1)), id);
		}
		return pres;
	}

	static Element parse(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	/** Writes the presentation with the statement (an update or an insert) whose values are the XML and the app. */
	static void save(Connection con, String appId, Element pres, String sql) throws Exception {
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pres), new StreamResult(xml));
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, xml.toString());
			ps.setString(2, appId.toUpperCase());
			ps.executeUpdate();
		}
	}
}
