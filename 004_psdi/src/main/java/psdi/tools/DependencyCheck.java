package psdi.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders products so that each comes after the products it depends on.
 */
public class DependencyCheck {
	List<String> errors = new ArrayList<String>();

	/**
	 * names.get(i) depends on the comma-separated products in deps.get(i). Products keep their
	 * given order where the dependencies allow. A missing product or a cycle is an error; the
	 * products it holds back are put last.
	 */
	public List<String> computeInstallOrder(List<String> names, List<String> deps) {
		List<String> order = new ArrayList<String>();
		List<String> left = new ArrayList<String>(names);
		for (int i = 0; i < names.size(); i++)
			for (String d : deps.get(i).split(","))
				if (d.trim().length() > 0 && !names.contains(d.trim()))
					errors.add("Product " + names.get(i) + " depends on " + d.trim() + ", which is not installed.");
		boolean moved = true;
		while (!left.isEmpty() && moved) {
			moved = false;
			for (String p : left) {
				boolean ready = true;
				for (String d : deps.get(names.indexOf(p)).split(","))
					if (d.trim().length() > 0 && names.contains(d.trim()) && !order.contains(d.trim()))
						ready = false;
				if (ready) {
					order.add(p);
					left.remove(p);
					moved = true;
					break;
				}
			}
		}
		if (!left.isEmpty()) {
			errors.add("Circular dependency among products " + left);
			order.addAll(left);
		}
		return order;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public void printErrors(PrintStream out) {
		for (String e : errors)
			out.println(e);
	}
}
