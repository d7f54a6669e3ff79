package psdi.util;

/**
 * HTML helpers.
 */
public class HTML {
	/**
	 * Encodes plain text as HTML: the markup characters become entities and, unless
	 * keepLineBreaks is set, each line break becomes a break tag.
	 */
	public static String cleanText(String text, boolean keepLineBreaks) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			case '\r':
				if (keepLineBreaks)
					sb.append(c);
				else if (i + 1 >= text.length() || text.charAt(i + 1) != '\n')
					sb.append("<br />");
				break;
			case '\n':
				sb.append(keepLineBreaks ? "\n" : "<br />");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
