/*
 * Presents the namespace to the authentication framework and tests search filters against it. The
 * ID stays null from construction until init copies it from the configuration. matchesFilter
 * dispatches on the filter type, recursing through and/or expressions, and sends each leaf
 * condition to matches, which compares either the object class or the names added through addName.
 */
import com.cognos.CAM_AAA.authentication.INamespace;
import com.cognos.CAM_AAA.authentication.INamespaceConfiguration;
import com.cognos.CAM_AAA.authentication.ISearchFilter;
import com.cognos.CAM_AAA.authentication.ISearchFilterConditionalExpression;
import com.cognos.CAM_AAA.authentication.ISearchFilterFunctionCall;
import com.cognos.CAM_AAA.authentication.ISearchFilterRelationExpression;
import com.cognos.CAM_AAA.authentication.UnrecoverableException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The namespace itself: object class "namespace", its ID from the configuration
 * and its names.
 */
public class Namespace extends NamedObject implements INamespace {

	public Namespace() {
		super(null);
	}

	public void init(INamespaceConfiguration configuration) throws UnrecoverableException {
		objectID = configuration.getID();
	}

	/**
	 * Tells whether the namespace's object class and names satisfy the filter
	 * (1 relation, 2 function call, 3 and/or); other properties do not restrict it.
	 */
	public boolean matchesFilter(ISearchFilter filter) {
		switch (filter.getSearchFilterType()) {
		case 1:
			ISearchFilterRelationExpression rExpr = (ISearchFilterRelationExpression) filter;
			return matches(rExpr.getPropertyName(), rExpr.getOperator(), rExpr.getConstraint());
		case 2:
			ISearchFilterFunctionCall rFunct = (ISearchFilterFunctionCall) filter;
			String[] params = rFunct.getParameters();
			// A function call carries the property name first and the constraint second, and its
			// function name, such as contains or starts-with, serves as the operator.
			return matches(params[0], rFunct.getFunctionName(), params[1]);
		case 3:
			ISearchFilterConditionalExpression cExpr = (ISearchFilterConditionalExpression) filter;
			boolean and = "and".equalsIgnoreCase(cExpr.getOperator());
			if (!and && !"or".equalsIgnoreCase(cExpr.getOperator()))
				return false;
			ISearchFilter[] filters = cExpr.getFilters();
			for (int i = 0; i < filters.length; i++) {
				// For and, the first failing child returns false; for or, the first matching child
				// returns true. Finishing the loop gives and true and or false, so an empty and
				// matches and an empty or does not.
				if (matchesFilter(filters[i]) != and)
					return !and;
			}
			return and;
		}
		return true;
	}

	private boolean matches(String attrName, String operator, String attrValue) {
		Collection values;
		if (attrName.equals("@objectClass"))
			values = Collections.singleton("namespace");
		else if (attrName.equals("@defaultName") || attrName.equals("@userName") || attrName.equals("@name"))
			values = getNames();
		else
			return true;

		// Both sides are upper-cased, so every operator ignores case: "Local" starts-with "lo"
		// becomes "LOCAL" starts-with "LO", which holds.
		String constraint = attrValue.toUpperCase();
		for (Iterator it = values.iterator(); it.hasNext();) {
			String value = ((String) it.next()).toUpperCase();
			int c = value.compareTo(constraint);
			// The ordering operators use String.compareTo. An unrecognised operator makes the
			// condition false for every value.
			if ("=".equals(operator) ? c == 0
					: "!=".equals(operator) || "<>".equals(operator) ? c != 0
					: "<".equals(operator) ? c < 0
					: ">".equals(operator) ? c > 0
					: "<=".equals(operator) ? c <= 0
					: ">=".equals(operator) ? c >= 0
					: "contains".equals(operator) ? value.indexOf(constraint) >= 0
					: "starts-with".equals(operator) ? value.startsWith(constraint)
					: "ends-with".equals(operator) && value.endsWith(constraint))
				return true;
		}
		// Reached when no value meets the condition, including when the namespace has no names.
		return false;
	}
}
