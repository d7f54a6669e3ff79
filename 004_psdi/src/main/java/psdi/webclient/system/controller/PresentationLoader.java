/*
 * Parses the XML string with the JDK DOM parser and takes every "dialog" element at any depth, in
 * document order. Each one becomes a page of the session's current app. Every attribute except
 * "id" is copied into a page property. Parser setup, syntax and read failures are wrapped in
 * MXSystemException before any page is added.
 */
package psdi.webclient.system.controller;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.session.WebClientSession;

/**
 * Loads presentation XML into the session's current app: each dialog in it becomes a page of the
 * app, its attributes the page's properties.
 */
public class PresentationLoader {
	public void importApp(WebClientSession clientSession, String xml) throws MXException {
		NodeList dialogs;
		try {
			dialogs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("dialog");
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new MXSystemException("system", "presentation", e);
		}
		for (int i = 0; i < dialogs.getLength(); i++) {
			Element dialog = (Element) dialogs.item(i);
			// getAttribute gives "" when a dialog has no id. A repeated id replaces the earlier
			// page in the app's map. If the app has no main page yet, the first dialog becomes it.
			PageInstance page = clientSession.getCurrentApp().addPage(dialog.getAttribute("id"));
			NamedNodeMap attributes = dialog.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				if (!attributes.item(a).getNodeName().equals("id"))
					page.setProperty(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
			}
		}
	}
}
