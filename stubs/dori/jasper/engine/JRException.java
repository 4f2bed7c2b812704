/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** Extends the 1.0.0 exception, so 1.0.0 failures can be rethrown as this type. */
public class JRException extends net.sf.jasperreports.engine.JRException {
	public JRException(Throwable t) {
		super(t);
	}
}
