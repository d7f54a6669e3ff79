package psdi.dbmanage.statement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named script: its SQL statements in order.
 */
public class Script {
	String name;
	List<String> statements = new ArrayList<String>();

	public Script(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getStatements() {
		return statements;
	}

	/**
	 * The statements of a .sql text: each ends at a ';' outside quotes, or at a line holding only
	 * "go" or "/". Lines starting with "--" are comments.
	 */
	public static Script createFromSQLScript(String name, String text) {
		Script script = new Script(name);
		StringBuilder cur = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			String t = line.trim();
			if (t.startsWith("--"))
				continue;
			if (t.equalsIgnoreCase("go") || t.equals("/")) {
				script.add(cur);
				continue;
			}
			boolean quoted = false;
			for (char ch : line.toCharArray()) {
				if (ch == '\'')
					quoted = !quoted;
				if (ch == ';' && !quoted)
					script.add(cur);
				else
					cur.append(ch);
			}
			cur.append('\n');
		}
		script.add(cur);
		return script;
	}

	void add(StringBuilder cur) {
		String s = cur.toString().trim();
		if (s.length() > 0)
			statements.add(s);
		cur.setLength(0);
	}
}
