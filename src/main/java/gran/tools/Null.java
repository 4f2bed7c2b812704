package gran.tools;

/**
 * Turns null strings into empty ones for output.
 */
public class Null {

	public static String stripNull(String s) {
		return s == null ? "" : s;
	}

	/** For an HTML value='…' or value="…" attribute: null gives "", and markup characters are escaped. */
	public static String stripNullInput(String s) {
		if (s == null) return "";
		// The extra 16 leave room for a few escapes before the buffer grows.
		StringBuffer b = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				// Both quote kinds are escaped, so the value fits a single- or a double-quoted
				// attribute.
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
