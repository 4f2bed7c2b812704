/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine.export;

import dori.jasper.engine.JRExporterParameter;

public class JRXlsExporterParameter extends JRExporterParameter {
	public static final JRXlsExporterParameter IS_ONE_PAGE_PER_SHEET = new JRXlsExporterParameter(net.sf.jasperreports.engine.export.JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET);

	protected JRXlsExporterParameter(net.sf.jasperreports.engine.JRExporterParameter parameter) {
		super(parameter);
	}
}
