package psdi.app.report;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A query-based report over the object of its app: the fields chosen (REPORTADHOCFIELD_TEMP, from
 * the object's attributes in AVAILABLEFIELDS) with their labels, column order, group by and sort
 * order, copied into REPORTADHOCFIELD when the report is saved; the filter is filterattributename1
 * with the values in REPORTADHOCPARAM.
 */
public class ReportAdHoc extends Mbo implements ReportAdHocRemote {
	protected ReportAdHoc(MboSet set, Map<String, Object> values, boolean toBeAdded) {
		super(set, values, toBeAdded);
	}

	/**
	 * Setting the app sets the report's object too: the app's main table in maxapps.
	 */
	public void setValue(String attribute, String value, long accessModifier) throws MXException {
		super.setValue(attribute, value, accessModifier);
		if (attribute.equalsIgnoreCase("appname") && value != null) {
			String[] row = MXServer.getMXServer().query("select maintbname from maxapps where app = ?", value.toUpperCase());
			if (row != null)
				super.setValue("objectname", row[0], NOACCESSCHECK);
		}
	}

	private List<Mbo> fields() throws MXException, RemoteException {
		MboSetRemote fields = getMboSet("REPORTADHOCFIELD_TEMP");
		List<Mbo> list = new ArrayList<Mbo>();
		for (int i = 0; fields.getMbo(i) != null; i++)
			list.add((Mbo) fields.getMbo(i));
		return list;
	}

	/**
	 * The object's attributes not chosen, read again.
	 */
	private MboSetRemote availableFields() throws MXException, RemoteException {
		List<Mbo> chosen = fields();
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < chosen.size(); i++)
			sql.append(i == 0 ? "attributename not in (:" : ", :").append(i + 1);
		SqlFormat sf = new SqlFormat(sql.append(chosen.isEmpty() ? "" : ")").toString());
		for (int i = 0; i < chosen.size(); i++)
			sf.setObject(i + 1, "MAXATTRIBUTE", "ATTRIBUTENAME", chosen.get(i).getString("attributename"));
		MboSetRemote available = getMboSet("AVAILABLEFIELDS");
		available.setWhere(sf.format());
		available.reset();
		return available;
	}

	/**
	 * Chooses all the attributes not chosen yet, after those chosen, labelled with their titles.
	 */
	public void addAllAttributes() throws MXException, RemoteException {
		reorderColumns();
		MboSetRemote available = availableFields();
		MboSetRemote fields = getMboSet("REPORTADHOCFIELD_TEMP");
		int order = fields.count();
		MboRemote attribute;
		for (int i = 0; (attribute = available.getMbo(i)) != null; i++) {
			MboRemote field = fields.add();
			field.setValue("reportname", getString("reportname"));
			field.setValue("attributename", attribute.getString("attributename"));
			field.setValue("reportlabel", attribute.getString("title"));
			field.setValue("columnorder", ++order);
		}
		availableFields();
	}

	/**
	 * Numbers the chosen fields 1, 2, ... in their column order, those without one last.
	 */
	public void reorderColumns() throws MXException, RemoteException {
		List<Mbo> list = fields();
		list.sort(Comparator.comparingDouble(f -> f.isNull("columnorder") ? Double.MAX_VALUE : f.getDouble("columnorder")));
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getDouble("columnorder") != i + 1)
				list.get(i).setValue("columnorder", i + 1);
		}
	}

	public void removeAllAttributes() throws MXException, RemoteException {
		getMboSet("REPORTADHOCFIELD_TEMP").deleteAll(NOACCESSCHECK);
		clearFields("filter");
		availableFields();
	}

	/**
	 * Clears the group by of the fields ("group"), their sort order ("sort"), or the filter
	 * ("filter").
	 */
	public void clearFields(String type) throws MXException, RemoteException {
		if (type.equals("filter")) {
			getMboSet("REPORTADHOCPARAM").deleteAll(NOACCESSCHECK);
			setValueNull("filterattributename1");
			return;
		}
		for (Mbo field : fields()) {
			if (type.equals("group"))
				field.setValue("groupby", false);
			else if (type.equals("sort"))
				field.setValueNull("sortorder");
		}
	}

	/**
	 * The user's report of the app with this title, or null.
	 */
	public String getDuplicateReportName() throws MXException {
		String[] row = MXServer.getMXServer().query("select reportname from report where appname = ? and title = ? and userid = ?",
				getString("appname"), getString("title"), getUserInfo().getUserName());
		return row == null ? null : row[0];
	}

	/**
	 * Whether another report of the app has this title.
	 */
	public boolean hasDuplicateReportTitle() throws MXException {
		return MXServer.getMXServer().query("select reportname from report where appname = ? and title = ? and reportname <> ?",
				getString("appname"), getString("title"), getString("reportname")) != null;
	}

	/**
	 * A report name not used yet: QBR and the next value of REPORTSEQ.
	 */
	public String createReportName() throws MXException {
		return "QBR" + MXServer.getMXServer().query("select reportseq.nextval from dual")[0];
	}

	/**
	 * The report's object structure information dates from now, so that a later change of the
	 * structure shows.
	 */
	public void initializeObjectStructureInfo() throws MXException {
		setValue("changedate", new Date());
	}

	/**
	 * The chosen fields become those of the saved ones.
	 */
	public void setSelectedAttributes() throws MXException, RemoteException {
		MboSetRemote chosen = getMboSet("REPORTADHOCFIELD_TEMP");
		chosen.deleteAll(NOACCESSCHECK);
		getMboSet("REPORTADHOCFIELD").copy(chosen);
	}

	/**
	 * Makes the report's design, which the report engine runs: its name (the temporary name when it
	 * has one), title, object, and a column for each chosen field in column order, kept in design.
	 */
	public void createReport() throws MXException, RemoteException {
		reorderColumns();
		Document doc = newDocument();
		Element report = (Element) doc.appendChild(doc.createElement("report"));
		report.setAttribute("name", getString(isNull("tempreportname") ? "reportname" : "tempreportname"));
		report.setAttribute("title", getString("title"));
		report.setAttribute("object", getString("objectname"));
		List<Mbo> list = fields();
		list.sort(Comparator.comparingDouble(f -> f.getDouble("columnorder")));
		for (Mbo field : list) {
			Element column = (Element) report.appendChild(doc.createElement("column"));
			column.setAttribute("attribute", field.getString("attributename"));
			column.setAttribute("label", field.getString("reportlabel"));
			column.setAttribute("groupby", String.valueOf(field.getBoolean("groupby")));
			column.setAttribute("sortorder", field.getString("sortorder"));
		}
		setValue("design", toXml(doc), NOACCESSCHECK);
	}

	/**
	 * The presentation of the report's run dialog, reportd and the report's number.
	 */
	public String getReportXML() throws MXException {
		Document doc = newDocument();
		Element presentation = (Element) doc.appendChild(doc.createElement("presentation"));
		presentation.setAttribute("id", getString("appname"));
		Element dialog = (Element) presentation.appendChild(doc.createElement("dialog"));
		dialog.setAttribute("id", "reportd" + getReportNum());
		dialog.setAttribute("label", getString("title"));
		dialog.setAttribute("reportname", getString("reportname"));
		return toXml(doc);
	}

	/**
	 * Marks the report's labels as in step with its imported presentation.
	 */
	public void setLabelSyncFlag() throws MXException {
		setValue("labelsync", true, NOACCESSCHECK);
	}

	/**
	 * The report's number: its unique id.
	 */
	public int getReportNum() throws MXException {
		return (int) getUniqueIDValue();
	}

	private static Document newDocument() throws MXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new MXSystemException("system", "xml", e);
		}
	}

	private static String toXml(Document doc) throws MXException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new MXSystemException("system", "xml", e);
		}
	}
}
