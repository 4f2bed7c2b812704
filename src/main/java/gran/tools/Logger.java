package gran.tools;

import gran.exception.GranException;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * Application logger of the web application, writing through java.util.logging. Debug output
 * (debug and call) is logged at FINE, and at INFO while the system property trackstudio.debug is
 * "yes"; the property is read on every call, since the static loggers exist before the
 * configuration is loaded.
 */
public class Logger implements Serializable {

	private String name;
	/**
	 * Not serialized. After deserialization it is looked up again by name on first use.
	 */
	private transient java.util.logging.Logger jul;

	public Logger(String name) {
		this.name = name;
	}

	public Logger(Class c) {
		this(c.getName());
	}

	/**
	 * Lazy lookup also covers a deserialized instance whose handle is null.
	 */
	private java.util.logging.Logger jul() {
		if (jul == null) jul = java.util.logging.Logger.getLogger(name);
		return jul;
	}

	private Level debugLevel() {
		// Any value other than exactly "yes" keeps debug output at FINE.
		return "yes".equals(System.getProperty("trackstudio.debug")) ? Level.INFO : Level.FINE;
	}

	public void debug(String s) {
		jul().logp(debugLevel(), name, null, s);
	}

	/** Traces entry into the named method. */
	public void call(String method) {
		jul().logp(debugLevel(), name, method, "call " + method);
	}

	public void info(String s) {
		jul().logp(Level.INFO, name, null, s);
	}

	public void error(String s) {
		jul().logp(Level.SEVERE, name, null, s);
	}

	public void error(String s, Throwable t) {
		jul().logp(Level.SEVERE, name, null, s, t);
	}

	/** Throws GranException with msg when cond is false. */
	public void assertVal(boolean cond, String msg) throws GranException {
		if (!cond) {
			// Logged before the throw, so the failure is recorded even when the caller catches the
			// exception.
			jul().logp(Level.SEVERE, name, null, "assertion failed: " + msg);
			throw new GranException(msg);
		}
	}
}
