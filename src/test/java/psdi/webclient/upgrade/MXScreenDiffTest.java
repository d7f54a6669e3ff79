package psdi.webclient.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MXScreenDiffTest {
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
		MXScreenDiff.main(new String[] {"-b" + baseline, "-m" + mod, "-t" + out, "-q"});
		return Files.readString(out).replaceAll("\\s*\n\\s*", "");
	}

	private String diff(Path dir, String modified) throws Exception {
		return diff(Files.writeString(dir.resolve("baseline.xml"), BASELINE), dir, modified);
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
		assertTrue(t.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"\">"
				+ "<app apptype=\"webclient\" id=\"asset\"><removenow container=\"asset_page\" control=\"head_sec\"/>"
				+ "<add before=\"detail_sec\" container=\"asset_page\" control=\"tab\">"), t);
		assertTrue(t.contains("<add container=\"Head_Sec\" control=\"textbox\"><setproperty name=\"dataattribute\" value=\"location\"/>"), t);
		assertFalse(t.contains("<move"), t);
	}

	@Test
	void reordersWithinContainerAndComparesOnlyTranslatableValuesWithCase(@TempDir Path dir) throws Exception {
		String t = diff(dir, BASELINE.replace("<textbox id=\"tb_loc\" dataattribute=\"location\"/>", "")
				.replace("<textbox id=\"tb_num\" dataattribute=\"assetnum\" label=\"Asset\"/>",
						"<textbox id=\"tb_loc\" dataattribute=\"LOCATION\"/><textbox id=\"tb_num\" dataattribute=\"assetnum\" label=\"ASSET\"/>"));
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
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updatescript version=\"2\">"
				+ "<app apptype=\"mobileapp-cdc\" id=\"WOMobile\">"
				+ "<modify control=\"list\"><setproperty name=\"title\" value=\"My Work\"/></modify>"
				+ "<remove container=\"list\" control=\"status\"/>"
				+ "<modify control=\"wonum\"><clearproperty name=\"label\"/></modify>"
				+ "<add container=\"list\" control=\"field\"><setproperty name=\"label\" value=\"Priority\"/>"
				+ "<setproperty name=\"name\" value=\"priority\"/></add></app></updatescript>", t);
	}
}
