/*
 * Runs the FindDBNum Ant task in a project rooted at a temporary folder and checks the property it
 * sets. The property holds the highest numbered script of the chosen version, written with a
 * hyphen. The task fails when no version is set or when the script folder is absent.
 */
package psdi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindDBNumTest {
	private Project project(Path base) {
		Project p = new Project();
		p.setBaseDir(base.toFile());
		p.init();
		p.addTaskDefinition("finddbnum", FindDBNum.class);
		return p;
	}

	private FindDBNum task(Project p) throws Exception {
		FindDBNum t = (FindDBNum) p.createTask("finddbnum");
		// The result goes to the property dbbuild, and scripts are looked for under the folder
		// scripts, here in scripts/en/script.
		t.setProperty("dbbuild");
		t.setDir("scripts");
		return t;
	}

	@Test
	void setsHighestScriptNumber(@TempDir Path base) throws Exception {
		Path script = Files.createDirectories(base.resolve("scripts/en/script"));
		Files.writeString(script.resolve("V7504_01.sql"), "");
		Files.writeString(script.resolve("V7504_27.sql"), "");
		Files.writeString(script.resolve("V7503_99.sql"), "");
		Files.writeString(script.resolve("V7504_props.dbc"), "");
		Project p = project(base);
		FindDBNum t = task(p);
		t.setVersion("7504");
		t.execute();
		// Of V7504_01 and V7504_27 the higher wins, giving V7504-27; V7503_99 belongs to another
		// version and the props file carries no number.
		assertEquals("V7504-27", p.getProperty("dbbuild"));
	}

	@Test
	void failsWithoutVersionOrScripts(@TempDir Path base) throws Exception {
		Project p = project(base);
		BuildException e = assertThrows(BuildException.class, () -> task(p).execute());
		assertEquals("No version set.", e.getMessage());
		FindDBNum t = task(p);
		t.setVersion("7504");
		// With a version set but no scripts folder the task throws IllegalStateException rather
		// than a BuildException, and dbbuild stays unset.
		assertThrows(IllegalStateException.class, t::execute);
		assertNull(p.getProperty("dbbuild"));
	}
}
