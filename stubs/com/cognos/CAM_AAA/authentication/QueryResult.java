// Stand-in for QueryResult of the reporting server's authentication SDK (on no registry):
// the result a provider fills while it searches.
package com.cognos.CAM_AAA.authentication;

import java.util.Vector;

public class QueryResult implements IQueryResult {

	private Vector objects = new Vector();

	public void addObject(Object object) {
		objects.add(object);
	}

	public Object[] getObjects() {
		return objects.toArray();
	}
}
