/*
 * Stand-in for sun.rmi.rmic.Main, the RMI stub compiler of old JDKs (gone from current Java).
 * Only what UpdateDB uses. Current Java makes RMI stubs at run time, so compile() writes none: it
 * loads each named class from the -classpath given, checks that it is a remote object class and
 * reports it on the output.
 */
package sun.rmi.rmic;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Main {
	PrintStream out;
	String program;

	public Main(OutputStream out, String program) {
		this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
		this.program = program;
	}

	public boolean compile(String[] args) {
		ArrayList<URL> path = new ArrayList<URL>();
		ArrayList<String> classes = new ArrayList<String>();
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-classpath")) {
					for (String p : args[++i].split(File.pathSeparator))
						path.add(new File(p).toURI().toURL());
				} else if (args[i].equals("-d")) {
					i++;
				} else if (!args[i].startsWith("-")) {
					classes.add(args[i]);
				}
			}
			ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), getClass().getClassLoader());
			for (String name : classes) {
				Class<?> c = Class.forName(name, false, loader);
				if (!java.rmi.Remote.class.isAssignableFrom(c)) {
					out.println(program + ": " + name + " is not a remote object class");
					return false;
				}
				out.println(program + ": " + name + " (stub made at run time)");
			}
			return true;
		} catch (Exception e) {
			out.println(program + ": " + e);
			return false;
		}
	}
}
