package gran.tools;

/**
 * Decodes HTML character entities for plain-text output.
 */
public class BaseWrapper {

	/**
	 * Replaces &lt; &gt; &amp; &quot; &apos; and numeric &#NN; / &#xNN; entities by their
	 * characters; other text, unknown entities included, is kept. null gives "".
	 */
	public static String decodeString(String s) {
		if (s == null) return "";
		StringBuffer b = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// An '&' with no ';' after it is copied as is, one character at a time.
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// e.g. "a&lt;b" gives "a<b", while "&foo;" stays "&foo;".
			String decoded = end == -1 ? null : entity(s.substring(i + 1, end));
			if (decoded == null) {
				b.append(c);
				i++;
			} else {
				b.append(decoded);
				i = end + 1;
			}
		}
		return b.toString();
	}

	private static String entity(String name) {
		if (name.equals("lt")) return "<";
		if (name.equals("gt")) return ">";
		if (name.equals("amp")) return "&";
		if (name.equals("quot")) return "\"";
		if (name.equals("apos")) return "'";
		if (name.startsWith("#")) {
			try {
				boolean hex = name.startsWith("#x") || name.startsWith("#X");
				// "&#;" or "&#zz;" makes parseInt throw, and toChars throws for code points
				// outside Unicode. Both are IllegalArgumentException, so the entity stays as text.
				int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
				// Code points above 0xFFFF become a surrogate pair.
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
