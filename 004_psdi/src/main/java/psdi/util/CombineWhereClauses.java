package psdi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins where clauses with "and", each in parentheses when there are several; empty ones are left
 * out.
 */
public class CombineWhereClauses {
	private final List<String> wheres = new ArrayList<String>();

	public void addWhere(String where) {
		if (where != null && where.trim().length() > 0)
			wheres.add(where);
	}

	public String getWhereClause() {
		if (wheres.size() == 1)
			return wheres.get(0);
		StringBuilder out = new StringBuilder();
		for (String where : wheres)
			out.append(out.length() == 0 ? "(" : " and (").append(where).append(")");
		return out.toString();
	}
}
