/*
 * Checks the screen diff end to end: each test writes a modified presentation set into a temporary
 * folder, runs MXScreenDiff.main against a baseline and reads the transactions file it writes.
 * Some tests then apply that file with MXApplyTransactions to an in-memory H2 database seeded with
 * the baseline's presentations, so diff must have run on a folder before apply reads from it.
 * Expected strings list attributes alphabetically.
 */
package psdi.webclient.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MXScreenDiffTest {
	/**
	 * Two presentations: toolbox, whose ctrl_powerapp entry a new application's transactions start
	 * from, and asset, which most tests edit. The updatescript version comes from the modified
	 * set, so modified sets made by editing this text give version="".
	 */
	private static final String BASELINE = """
		<presentationset>
		<presentation id="toolbox">
			<presentation id="ctrl_powerapp" label="New Application">
				<page id="mainrec"><section id="main_sec" label="Details"/></page>
			</presentation>
		</presentation>
		<presentation id="asset" label="Assets">
			<page id="asset_page">
				<section id="Head_Sec" label="Asset">
					<textbox id="tb_num" dataattribute="assetnum" label="Asset"/>
					<textbox id="tb_desc" dataattribute="description" inputmode="readonly"/>
					<textbox id="tb_loc" dataattribute="location"/>
				</section>
				<section id="detail_sec" label="Details">
					<textbox id="tb_old" dataattribute="oldattr"/>
				</section>
			</page>
		</presentation>
		</presentationset>
		""";

	/** Runs the program on the baseline (file or folder) and the modified screens; returns the transactions. */
	private String diff(Path baseline, Path dir, String modified) throws Exception {
		Path mod = Files.writeString(dir.resolve("modified.xml"), modified);
		Path out = dir.resolve("transactions.xml");
		// Each option is glued to its path with no space between them.
		MXScreenDiff.main(new String[] {"-b" + baseline, "-m" + mod, "-t" + out, "-q"});
		// Dropping every line break along with the whitespace around it lets expected XML be
		// written on one line; spaces within a line, such as between attributes, stay.
		return Files.readString(out).replaceAll("\\s*\n\\s*", "");
	}

	private String diff(Path dir, String modified) throws Exception {
		return diff(Files.writeString(dir.resolve("baseline.xml"), BASELINE), dir, modified);
	}

	/** Runs the transactions as UpdateDB does on a database holding the baseline's presentations; returns its rows. */
	private HashMap<String, String> apply(Path dir) throws Exception {
		HashMap<String, String> rows = new HashMap<String, String>();
		// An unnamed H2 memory database lives only while this connection is open, so each call
		// starts from the schema alone; Oracle mode makes H2 accept Oracle-style SQL, and
		// NON_KEYWORDS=VALUE lets VALUE be used as an identifier.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle;NON_KEYWORDS=VALUE")) {
			con.createStatement().execute("runscript from 'classpath:/updatedb-schema.sql'");
			PreparedStatement ps = con.prepareStatement("insert into maxpresentation (app, presentation) values (?, ?)");
			// The baseline text is cut at opening tags: TOOLBOX gets everything from the toolbox
			// tag up to the asset tag, ASSET everything from there up to the closing
			// presentationset tag, so each row holds one presentation element plus trailing
			// whitespace.
			int asset = BASELINE.indexOf("<presentation id=\"asset\"");
			for (String[] row : new String[][] {{"TOOLBOX", BASELINE.substring(BASELINE.indexOf("<presentation id=\"toolbox\""), asset)},
					{"ASSET", BASELINE.substring(asset, BASELINE.indexOf("</presentationset>"))}}) {
				ps.setString(1, row[0]);
				ps.setString(2, row[1]);
				ps.executeUpdate();
			}
			// Reads transactions.xml from the folder, so diff must already have written it there.
			MXApplyTransactions.applyScreenUpdates(con, Files.newInputStream(dir.resolve("transactions.xml")), System.out, "V7504_01");
			ResultSet rs = con.createStatement().executeQuery("select app, presentation from maxpresentation");
			// Whitespace between tags is collapsed so rows compare as compact strings; whitespace
			// inside attribute values is left alone.
			while (rs.next())
				rows.put(rs.getString(1), rs.getString(2).replaceAll(">\\s+<", "><"));
		}
		return rows;
	}

	@Test
	void newApplicationIsMadeFromTheTemplateAndInserted(@TempDir Path dir) throws Exception {
		diff(dir, BASELINE.replace("label=\"Assets\"", "label=\"Asset Records\"").replace("</presentationset>",
				"<presentation id=\"myapp\" label=\"My App\"><page id=\"mainrec\"><section id=\"main_sec\" label=\"Mine\">"
				+ "<textbox dataattribute=\"assetnum\" id=\"my_tb\"/></section></page></presentation></presentationset>"));
		HashMap<String, String> rows = apply(dir);
		// The new application's row holds only its own presentation behind an XML declaration,
		// while the asset row keeps its content and gets the new label.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><presentation id=\"myapp\" label=\"My App\"><page id=\"mainrec\">"
				+ "<section id=\"main_sec\" label=\"Mine\"><textbox dataattribute=\"assetnum\" id=\"my_tb\"/></section></page></presentation>",
				rows.get("MYAPP"));
		assertTrue(rows.get("ASSET").contains("label=\"Asset Records\""), rows.get("ASSET"));
	}

	@Test
	void lineBreaksAndTabsOfAttributeValuesReachThePresentation(@TempDir Path dir) throws Exception {
		// The label uses character references for a line feed, carriage return and tab; raw
		// characters there would become spaces when parsed, so the assertion checks the references
		// are still written out in the stored presentation.
		diff(dir, BASELINE.replace("dataattribute=\"location\"", "dataattribute=\"location\" label=\"Line one&#10;Line two&#13;&#9;tabbed\""));
		String asset = apply(dir).get("ASSET");
		assertTrue(asset.contains("label=\"Line one&#10;Line two&#13;&#9;tabbed\""), asset);
	}

	@Test
	void writesTransactionsOfChangedAndNewApplications(@TempDir Path dir) throws Exception {
		String t = diff(dir, """
			<presentationset version="7.5.1">
			<presentation id="asset" label="Assets">
				<page id="asset_page">
					<section id="Head_Sec" label="Asset Record">
						<textbox id="tb_num" dataattribute="assetnum" label="Asset"/>
						<textbox id="tb_desc" dataattribute="description"/>
						<textbox id="tb_new" dataattribute="serialnum" label="Serial"/>
					</section>
					<section id="detail_sec" label="Details">
						<textbox id="tb_loc" dataattribute="location"/>
					</section>
				</page>
			</presentation>
			<presentation id="myapp" label="My App">
				<page id="mainrec"><section id="main_sec" label="Details"/></page>
			</presentation>
			</presentationset>
			""");
		// Container ids in add, move and remove appear lower-cased, while modify keeps the
		// control's own case. The toolbox missing from the modified set yields no transaction, and
		// myapp is built by modifying the template's controls and then renaming ctrl_powerapp to
		// myapp with its own label.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"7.5.1\">"
				+ "<app apptype=\"webclient\" id=\"asset\">"
				+ "<modify control=\"Head_Sec\"><setproperty name=\"label\" value=\"Asset Record\"/></modify>"
				+ "<add container=\"head_sec\" control=\"textbox\"><setproperty name=\"dataattribute\" value=\"serialnum\"/>"
				+ "<setproperty name=\"id\" value=\"tb_new\"/><setproperty name=\"label\" value=\"Serial\"/></add>"
				+ "<modify control=\"tb_desc\"><clearproperty name=\"inputmode\"/></modify>"
				+ "<move child=\"tb_loc\" container=\"detail_sec\"/>"
				+ "<remove container=\"detail_sec\" control=\"tb_old\"/></app>"
				+ "<app apptype=\"webclient\" id=\"myapp\">"
				+ "<modify control=\"ctrl_powerapp\"><setproperty name=\"label\" value=\"New Application\"/></modify>"
				+ "<modify control=\"main_sec\"><setproperty name=\"label\" value=\"Details\"/></modify>"
				+ "<modify control=\"ctrl_powerapp\"><setproperty name=\"id\" value=\"myapp\"/>"
				+ "<setproperty name=\"label\" value=\"My App\"/></modify></app></updatescript>", t);
	}

	@Test
	void controlReplacedByAnotherIsRemovedNowAndItsChildrenAdded(@TempDir Path dir) throws Exception {
		String t = diff(dir, BASELINE.replace("<section id=\"Head_Sec\"", "<tab id=\"Head_Sec\"")
				.replaceFirst("</section>", "</tab>"));
		// Changing a control's type removes it at once and adds the new control where the old one
		// stood, before detail_sec; its children are then added again rather than moved.
		assertTrue(t.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"\">"
				+ "<app apptype=\"webclient\" id=\"asset\"><removenow container=\"asset_page\" control=\"head_sec\"/>"
				+ "<add before=\"detail_sec\" container=\"asset_page\" control=\"tab\">"), t);
		// The re-added children name their container Head_Sec with its original case.
		assertTrue(t.contains("<add container=\"Head_Sec\" control=\"textbox\"><setproperty name=\"dataattribute\" value=\"location\"/>"), t);
		assertFalse(t.contains("<move"), t);
	}

	@Test
	void controlReplacedInsideANewSectionIsRemovedNowFromItsOldContainer(@TempDir Path dir) throws Exception {
		String t = diff(dir, BASELINE.replace("<textbox id=\"tb_old\" dataattribute=\"oldattr\"/>", "")
				.replace("<section id=\"detail_sec\"", "<section id=\"new_sec\"><tab id=\"tb_old\"/></section><section id=\"detail_sec\""));
		// The replaced control is removed from detail_sec, where it stood, not from new_sec.
		assertTrue(t.contains("<removenow container=\"detail_sec\" control=\"tb_old\"/>"), t);
	}

	@Test
	void reordersWithinContainerAndComparesOnlyTranslatableValuesWithCase(@TempDir Path dir) throws Exception {
		String t = diff(dir, BASELINE.replace("<textbox id=\"tb_loc\" dataattribute=\"location\"/>", "")
				.replace("<textbox id=\"tb_num\" dataattribute=\"assetnum\" label=\"Asset\"/>",
						"<textbox id=\"tb_loc\" dataattribute=\"LOCATION\"/><textbox id=\"tb_num\" dataattribute=\"assetnum\" label=\"ASSET\"/>"));
		// Only the move before tb_num and the label change appear: upper-casing the dataattribute
		// yields no transaction, while upper-casing the label does.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"\"><app apptype=\"webclient\" id=\"asset\">"
				+ "<move before=\"tb_num\" child=\"tb_loc\" container=\"head_sec\"/>"
				+ "<modify control=\"tb_num\"><setproperty name=\"label\" value=\"ASSET\"/></modify></app></updatescript>", t);
	}

	@Test
	void folderBaselineHoldsScreenAndMobileDefinitions(@TempDir Path dir) throws Exception {
		Path base = Files.createDirectory(dir.resolve("base"));
		Files.writeString(base.resolve("screens.xml"), BASELINE);
		Files.writeString(base.resolve("mobile.xml"), """
			<mobileapp-cdc name="WOMobile" version="1">
				<screen name="list" title="Work Orders">
					<field name="wonum" label="WO"/>
					<field name="status" label="Status"/>
				</screen>
			</mobileapp-cdc>
			""");
		String t = diff(base, dir, """
			<presentationset version="2">
			<mobileapp-cdc name="WOMobile" version="1">
				<screen name="list" title="My Work">
					<field name="wonum"/>
					<field name="priority" label="Priority"/>
				</screen>
			</mobileapp-cdc>
			</presentationset>
			""");
		// The mobile app is keyed by its name attribute and its controls by name: the title
		// change, the removed status field, wonum's dropped label and the new priority field give
		// one transaction each.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"2\">"
				+ "<app apptype=\"mobileapp-cdc\" id=\"WOMobile\">"
				+ "<modify control=\"list\"><setproperty name=\"title\" value=\"My Work\"/></modify>"
				+ "<remove container=\"list\" control=\"status\"/>"
				+ "<modify control=\"wonum\"><clearproperty name=\"label\"/></modify>"
				+ "<add container=\"list\" control=\"field\"><setproperty name=\"label\" value=\"Priority\"/>"
				+ "<setproperty name=\"name\" value=\"priority\"/></add></app></updatescript>", t);
	}
}
