package psdi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file such as maximo.properties.
 */
public class MXProperties {
	/** Loads the properties from the stream and closes it; systemOverrides is not read. */
	public static Properties loadProperties(InputStream in, boolean systemOverrides) throws MXSystemException {
		Properties props = new Properties();
		try (InputStream is = in) {
			props.load(is);
		} catch (IOException e) {
			throw new MXSystemException("system", "propertiesload", e);
		}
		return props;
	}
}
