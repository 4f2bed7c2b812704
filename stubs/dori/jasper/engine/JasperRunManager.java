/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

import java.util.Map;

public class JasperRunManager {
	public static byte[] runReportToPdf(JasperReport report, Map parameters, JRDataSource dataSource) throws JRException {
		try {
			return net.sf.jasperreports.engine.JasperRunManager.runReportToPdf(report, parameters, JasperFillManager.adapt(dataSource));
		} catch (net.sf.jasperreports.engine.JRException e) {
			throw e instanceof JRException ? (JRException)e : new JRException(e);
		}
	}
}
