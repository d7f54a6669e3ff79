package psdi.dbmanage.taglog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Writes each logged line to the outputs set up for its tag (null: every tag).
 */
public class TaggedLogger {
	ArrayList<String> tags = new ArrayList<String>();
	ArrayList<Object> outputs = new ArrayList<Object>();

	/** The output is a PrintStream, or a File opened at its first line. */
	void addOutput(String tag, Object output) {
		tags.add(tag);
		outputs.add(output);
	}

	public void log(String tag, Object[] parts) {
		StringBuilder line = new StringBuilder();
		for (Object p : parts)
			line.append(p);
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i) != null && !tags.get(i).equals(tag))
				continue;
			if (outputs.get(i) instanceof File) {
				try {
					outputs.set(i, new PrintStream(new FileOutputStream((File) outputs.get(i)), true, "UTF-8"));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			((PrintStream) outputs.get(i)).println(line);
		}
	}

	public void close() {
		for (Object o : outputs)
			if (o instanceof PrintStream)
				((PrintStream) o).close();
	}
}
