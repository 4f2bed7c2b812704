/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine.export;

import dori.jasper.engine.JRExporterParameter;

public class JRHtmlExporterParameter extends JRExporterParameter {
	public static final JRHtmlExporterParameter IMAGES_MAP = new JRHtmlExporterParameter(net.sf.jasperreports.engine.export.JRHtmlExporterParameter.IMAGES_MAP);
	public static final JRHtmlExporterParameter IMAGES_URI = new JRHtmlExporterParameter(net.sf.jasperreports.engine.export.JRHtmlExporterParameter.IMAGES_URI);

	protected JRHtmlExporterParameter(net.sf.jasperreports.engine.JRExporterParameter parameter) {
		super(parameter);
	}
}
