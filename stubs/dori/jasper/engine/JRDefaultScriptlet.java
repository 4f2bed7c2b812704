/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** Scriptlet base. The engine runs it as a 1.0.0 scriptlet; the getters rethrow the dori exception. */
public class JRDefaultScriptlet extends net.sf.jasperreports.engine.JRDefaultScriptlet {
	public Object getParameterValue(String name) throws JRScriptletException {
		try {
			return super.getParameterValue(name);
		} catch (net.sf.jasperreports.engine.JRScriptletException e) {
			throw e instanceof JRScriptletException ? (JRScriptletException)e : new JRScriptletException(e);
		}
	}

	public Object getFieldValue(String name) throws JRScriptletException {
		try {
			return super.getFieldValue(name);
		} catch (net.sf.jasperreports.engine.JRScriptletException e) {
			throw e instanceof JRScriptletException ? (JRScriptletException)e : new JRScriptletException(e);
		}
	}

	public Object getVariableValue(String name) throws JRScriptletException {
		try {
			return super.getVariableValue(name);
		} catch (net.sf.jasperreports.engine.JRScriptletException e) {
			throw e instanceof JRScriptletException ? (JRScriptletException)e : new JRScriptletException(e);
		}
	}
}
