package gran.tools;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters in the application's encoding. A request whose character encoding was
 * not set was decoded by the container as ISO-8859-1, so its parameters are decoded again.
 */
public class RequestWrapper {

	private HttpServletRequest request;
	private String encoding;

	public RequestWrapper(HttpServletRequest request, String encoding) {
		this.request = request;
		this.encoding = encoding;
	}

	public String getParameter(String name) throws UnsupportedEncodingException {
		String value = request.getParameter(name);
		// With an encoding set, the container already decoded using it. A missing parameter stays
		// null.
		if (value == null || request.getCharacterEncoding() != null) return value;
		// ISO-8859-1 turns each char back into its original byte. For example, UTF-8 "é" read as
		// "Ã©" becomes "é" again.
		return new String(value.getBytes("ISO-8859-1"), encoding);
	}

	/** True when the parameter is present and not empty. */
	public boolean paramAvailable(String name) throws UnsupportedEncodingException {
		String value = getParameter(name);
		return value != null && value.length() > 0;
	}
}
