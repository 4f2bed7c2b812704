/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** A compiled report. It is a 1.0.0 JasperReport, so it also works as a subreport parameter. */
public class JasperReport extends net.sf.jasperreports.engine.JasperReport {
	public JasperReport(net.sf.jasperreports.engine.JasperReport r) {
		super(r, r.getCompilerClass(), r.getCompileData());
	}
}
