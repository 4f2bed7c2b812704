/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine.export;

import dori.jasper.engine.JRExporter;

public class JRCsvExporter extends JRExporter {
	public JRCsvExporter() {
		super(new net.sf.jasperreports.engine.export.JRCsvExporter());
	}
}
